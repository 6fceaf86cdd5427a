package testsupport

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArrayList
import np.com.geniussystems.wlinklogin.lib.SingleSignOn
import np.com.geniussystems.wlinklogin.lib.SingleSignOnCallback

/** An app's activity that uses SingleSignOn as the library asks, keeping what its callback gets. */
class SsoHostActivity : FragmentActivity(), SingleSignOnCallback {
    lateinit var sso: SingleSignOn
    val results = CopyOnWriteArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // Android hands receivers the activity; Robolectric hands them its base context.
        baseContext.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        sso = SingleSignOn(this, intent.getBooleanExtra("qr", false), intent.getBooleanExtra("sms", false), "app-1", "client-1")
        sso.setOnSingleSignOnCallback(this)
        sso.init()
    }

    override fun onDestroy() {
        sso.deinit()
        super.onDestroy()
    }

    override fun onLoginSuccess(token: String?, username: String?) {
        results.add("success $username ${token?.length}")
    }

    override fun onLoginError(message: String?) {
        results.add("error $message")
    }
}
