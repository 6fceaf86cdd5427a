/*
 * Shows a payment page in a WebView and reports its outcome through Repository.checkout. onCreate
 * clears cache and cookies, installs MyWebViewClient, then POSTs the username and amount from
 * Store.config to the configured base URL's genius/payment/ path. On Android M and newer, the
 * client replaces the WebView's own load of any genius/payment/ URL on the configured origin with
 * an OkHttp POST that carries the config token. A page whose URL contains /payment/confirm yields
 * a Checkout built from its query string and swaps Cancel for Done; cancelling or backing out
 * before that posts a "Cancelled " error instead.
 */
package np.com.geniussystems.flutter_gerp_plugin.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.net.URLEncoder

import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.api.Config
import np.com.geniussystems.flutter_gerp_plugin.api.Store
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.model.Repository
import np.com.geniussystems.flutter_gerp_plugin.utils.EncodingUtils

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class GerpSdkMainActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    lateinit var menu: Menu
    /**
     * Set once a confirm page has finished loading; from then on, back leaves at once without
     * posting a cancel error.
     */
    var paymentComplete = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gerp_sdk_main)
        toolbar = findViewById(R.id.toolbar)
        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        toolbar.title = "Payment"
        setSupportActionBar(toolbar)
        initWebView(webview)
        val config = Store.config
        // With no config nothing is loaded, and the activity stays open with an empty WebView.
        if (config!=null){
            // Both values are URL-encoded so that characters such as & or = can't break the form;
            // e.g. username "a b" and amount 50 give username=a+b&amount=50.
            val encodedPostData = "username=${URLEncoder.encode(config.username,"UTF-8")}&amount=${URLEncoder.encode(config.amount.toString(),"UTF-8")}"
            // An empty base URL closes the activity without posting any result to
            // Repository.checkout.
            if (config.baseUrl != "") {
                webview.postUrl(config.baseUrl+"genius/payment/",EncodingUtils.getBytes(encodedPostData,"BASE64"))
            } else {
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu1: Menu?): Boolean {
        // The menu is kept for hideOption and showOption, which read the lateinit field directly
        // and so need this to have run first.
        if (menu1 != null) {
            menu = menu1
        }
        menuInflater.inflate(R.menu.main_menu, menu1)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Cancel posts an error result before leaving, so whoever observes Repository.checkout
            // learns that the flow ended without payment.
            R.id.action_cancel -> {
                Repository.checkout.postValue(Result.fromError(Throwable("Cancelled ")))
                super.onBackPressed()
            }
            // Done leaves without posting anything, since the Checkout was already posted when the
            // confirm page finished.
            R.id.action_done -> {
               super.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Initialise webview client and settings
     * @param webView
     */
    private fun initWebView(webView: WebView){
        // Cache, cookies and the WebView databases are wiped so that each payment starts without a
        // session left over from an earlier one.
        webView.clearCache(true)
        clearCookies()
        deleteDatabase("webview.db")
        deleteDatabase("webviewCache.db")
        // Without a config, neither the client nor the settings below are applied.
        if (Store.config!=null) {
            webView.webViewClient = MyWebViewClient(Store.config)

            val webSettings = webView.settings
            // JavaScript and DOM storage are on for the payment page, while file and content
            // access are off.
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.allowUniversalAccessFromFileURLs = false
            webSettings.allowFileAccessFromFileURLs = false
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webSettings.allowFileAccess = false
            webSettings.allowContentAccess = false
        }

    }

    @SuppressLint("ObsoleteSdkInt")
    private fun clearCookies() {
        try {
            // API 22 and up use CookieManager's own removal and flush; older versions sync the
            // removal through CookieSyncManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(this)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        } catch (ex: Exception) {

        }

    }

    private fun hideOption(id: Int) {
        val item: MenuItem = menu.findItem(id)
        item.isVisible = false
    }

    private fun showOption(id: Int) {
        val item: MenuItem = menu.findItem(id)
        item.isVisible = true
    }

    inner class MyWebViewClient(val config: Config?) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The 1500 ms delay keeps the spinner up briefly after each load; onPageStarted hides
            // the page again when the next load begins.
            Handler().postDelayed(Runnable {
            progressBar.visibility = View.GONE
            webview.visibility = View.VISIBLE},1500)
            if (url != null) {
                if (url.contains(Regex.fromLiteral("/payment/confirm"))){
                    hideOption(R.id.action_cancel)
                    showOption(R.id.action_done)
                    val uri = Uri.parse(url)
                    // Missing query parameters become empty strings rather than null; in that
                    // example payment_method, transaction_id and customer_code are empty.
                    val checkout = Checkout(uri.getQueryParameter("product")?:"", uri.getQueryParameter("payment_id")?:"", uri.getQueryParameter("payment_method")?:"", uri.getQueryParameter("transaction_id")?:"", uri.getQueryParameter("customer_code")?:"")
                    Repository.checkout.postValue(Result.fromData(checkout))
                    paymentComplete = true
                }else{
                    System.out.print(url)
                }
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
            webview.visibility = View.GONE
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On M and newer, every navigation is loaded by this WebView itself instead of being
            // handed to another app.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    view?.loadUrl(request?.url.toString())
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val url = request?.url.toString()
                    // Only URLs on the configured scheme, host and port are replayed with the
                    // token; other requests go through the WebView's normal loading.
                    if (url != null && url.contains("/genius/payment/") && isConfiguredOrigin(url, config)) {
                        getNewResponse(url,config)
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
            } else {
                super.shouldInterceptRequest(view, request)
            }
        }

        private fun isConfiguredOrigin(url: String, config: Config?): Boolean {
            val base = config?.baseUrl
            if (base.isNullOrEmpty()) return false
            val target = Uri.parse(url)
            val origin = Uri.parse(base)
            return target.scheme.equals(origin.scheme, ignoreCase = true) &&
                target.host.equals(origin.host, ignoreCase = true) &&
                target.port == origin.port
        }

    }

    override fun onBackPressed() {
        // Before completion, back steps through page history only while the current index is above
        // 1; e.g. at index 2 it goes back to index 1, while at index 1 or 0 it posts a cancel
        // error and leaves.
        if (paymentComplete){
            super.onBackPressed()
        }else if (webview.copyBackForwardList().currentIndex > 1)
            webview.goBack()
        else {
            Repository.checkout.postValue(Result.fromError(Throwable("Cancelled ")))
            super.onBackPressed()
        }
    }

    /**
     * Make a request through OkHttp3 form data api call and handle response
     * @param url,request url reuired for api call
     */
    private fun getNewResponse(url: String?, config: Config?): WebResourceResponse? {
        // Returning null, as the catch does, lets the WebView load the URL itself.
        return try {
            // Redirects are followed here, as a WebResourceResponse can't hand one to the page.
            val httpClient = OkHttpClient().newBuilder().followRedirects(true).followSslRedirects(true).build()

            // The form always carries the configured username and amount, whatever body the page's
            // own request had.
            val mformBody = FormBody.Builder().add("username",config?.username.toString()).add("amount",config?.amount.toString()).build()

            val request: Request? = url?.trim()?.let {
                Request.Builder()
                    .url(it)
                    .addHeader("Authorization", config?.token.toString())
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Access-Control-Allow-Origin", "*")
                    .addHeader("Access-Control-Allow-Methods", "DELETE, POST, GET, OPTIONS")
                    .addHeader("Access-Control-Allow-Headers", "Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With")
                    .post(mformBody)
                    .build()
            }
            // execute blocks until the reply arrives, which is possible here because WebView calls
            // shouldInterceptRequest off the UI thread.
            val response = request?.let { httpClient.newCall(it).execute() }
            val contentType = response?.body?.contentType()
            val inputStream = response?.body?.byteStream()
            // The MIME type is rebuilt as type/subtype without parameters, and the charset
            // defaults to utf-8. Code 200 with reason OK is used when there is no response, and an
            // empty reason becomes OK because WebResourceResponse rejects an empty one. The body
            // stream is passed on unread for the WebView to consume.
            WebResourceResponse(contentType?.let { "${it.type}/${it.subtype}" }, contentType?.charset()?.name() ?: "utf-8",
                response?.code ?: 200, response?.message?.ifEmpty { "OK" } ?: "OK", response?.headers?.toMap(), inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
