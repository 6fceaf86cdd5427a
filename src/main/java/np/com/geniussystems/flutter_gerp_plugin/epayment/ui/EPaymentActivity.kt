/*
 * Runs the e-payment page: onCreate reads the EPaymentStore extra, styles the toolbar and sends a
 * token refresh, whose success builds the store's payment URL with the purchase fields and loads
 * it with the new token as Authorization. The web client then watches finished loads, while a
 * failed refresh, the back button or a cancel URL all go through cancel, which sets
 * RESULT_CANCELED with a type and URL and finishes. The session manager is used by the refresh and
 * cleared in onDestroy.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore
import np.com.geniussystems.flutter_gerp_plugin.model.Session
import np.com.geniussystems.flutter_gerp_plugin.network.ISessionResponse
import np.com.geniussystems.flutter_gerp_plugin.network.SessionApiService
import np.com.geniussystems.flutter_gerp_plugin.network.SessionApiServiceManager

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * E-payment page: refreshes the session, then opens the store's payment page with the purchase and
 * the new token. Ends with RESULT_OK on the confirm page, else RESULT_CANCELED with "type" saying
 * why and "url" the page's URL.
 */
class EPaymentActivity : AppCompatActivity(), ISessionResponse {
    lateinit var store: EPaymentStore
    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    /**
     * Created with the activity, so each screen has its own manager, and onDestroy clears it.
     */
    private val sessionManager = SessionApiServiceManager(SessionApiService())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gerp_sdk_main)
        // The cast throws if the extra is missing or of another type; every later step reads
        // store.
        store = intent.getSerializableExtra("estore") as EPaymentStore
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        toolbar.title = "Payment"
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as a
        // hex without its leading #.
        toolbar.setBackgroundColor(Color.parseColor(store.barColorHex))
        toolbar.setTitleTextColor(Color.parseColor(store.barContentColorHex))
        setSupportActionBar(toolbar)
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // The client is set before any load, so the finish of the first page is already watched.
        webview.webViewClient = EPaymentWebViewClient()

        // The refresh body is JSON with only refresh_token, for example {"refresh_token":"abc"}.
        val body = JSONObject().put("refresh_token", store.refreshToken).toString()
            .toRequestBody("application/json".toMediaType())
        // The activity is the listener, so the answer arrives in onSessionSuccess or
        // onSessionError; no page is loaded before then.
        sessionManager.refreshToken(this, body, store.authBaseURL, store.token)
    }

    override fun onDestroy() {
        sessionManager.clear()
        super.onDestroy()
    }

    override fun onSessionSuccess(response: Session) {
        val page = Uri.parse(store.baseURL).buildUpon()
            .appendQueryParameter("type", store.type)
            .appendQueryParameter("resourceID", store.resourceID)
            .appendQueryParameter("quantity", store.quantity)
            .appendQueryParameter("subscriptionModel", store.subscriptionModel)
            .appendQueryParameter("sessionId", store.sessionId.toString())
            .appendQueryParameter("resellerId", store.resellerId)
            .appendQueryParameter("subscriberID", store.subscriberID)
            .appendQueryParameter("serial", store.serial)
        // The coupon is only added when set, under the parameter name held in
        // EPaymentStore.discountCoupon.
        if (store.discountCoupon.isNotEmpty()) {
            page.appendQueryParameter(EPaymentStore.discountCoupon, store.discountCoupon)
        }
        // The refreshed token goes as the Authorization header of this first load only.
        webview.loadUrl(page.build().toString(), mapOf("Authorization" to response.token.toString()))
    }

    override fun onSessionError(error: Throwable) {
        // A failed refresh cancels with no URL, since no page was loaded yet.
        cancel("session_refresh_failed", null)
    }

    override fun onBackPressed() {
        // Back always ends the screen, even mid-payment, and reports the current page's URL; it
        // does not step back through the web history.
        cancel("back_pressed", webview.url)
    }

    private fun cancel(type: String, url: String?) {
        setResult(RESULT_CANCELED, Intent().putExtra("type", type).putExtra("url", url))
        finish()
    }

    inner class EPaymentWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Shown at each page start and hidden again when that page finishes.
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
            if (url == null) return
            // Only finished loads decide the result: a URL containing /payment/confirm anywhere,
            // in path or query, gives RESULT_OK, one containing /payment/cancel cancels with type
            // cancelled, and any other page leaves the screen open.
            if (url.contains("/payment/confirm")) {
                setResult(RESULT_OK)
                finish()
            } else if (url.contains("/payment/cancel")) {
                cancel("cancelled", url)
            }
        }
    }
}
