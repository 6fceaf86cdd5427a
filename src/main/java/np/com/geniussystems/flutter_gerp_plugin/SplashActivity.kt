package np.com.geniussystems.flutter_gerp_plugin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import np.com.geniussystems.flutter_gerp_plugin.api.Config
import np.com.geniussystems.flutter_gerp_plugin.api.GerpCheckout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result

/**
 * Native side of the wallet top-up: runs the checkout with the plugin's extras and ends with
 * RESULT_OK, or RESULT_CANCELED and the failure's message as "error".
 */
class SplashActivity : AppCompatActivity(), GerpCheckout.ICheckOutListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = Config(
            intent.getStringExtra("username") ?: "",
            intent.getIntExtra("amount", 0),
            intent.getStringExtra("baseurl") ?: "",
            intent.getStringExtra("token") ?: ""
        )
        GerpCheckout.create(this, config)
    }

    override fun onResult(response: Result<Checkout>) {
        val error = response.exceptionOrNull()
        if (error == null) {
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_CANCELED, Intent().putExtra("error", error.message))
        }
        finish()
    }
}
