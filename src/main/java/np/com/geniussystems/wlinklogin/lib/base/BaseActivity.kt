package np.com.geniussystems.wlinklogin.lib.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the login screens.
 */
open class BaseActivity : AppCompatActivity()
