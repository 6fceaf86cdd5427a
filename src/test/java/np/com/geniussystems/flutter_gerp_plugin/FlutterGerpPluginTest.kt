/*
 * Drives FlutterGerpPlugin through its method channel under Robolectric, with a local
 * PaymentServer answering the payment pages and the refresh and abort calls. Each test sends a
 * MethodCall through the messenger and reads two things: the plugin's direct answers, kept in
 * `answers`, and the calls the plugin made back toward Dart, read through dart(). The host starts
 * activities for a result; startedForResult builds each one by hand, drives it, waits for it to
 * finish and hands its result back to the host, which is the path the plugin's outcome takes.
 * JUnit builds a new instance for each test, so every test gets its own server, messenger, host
 * and plugin.
 */
package np.com.geniussystems.flutter_gerp_plugin

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import np.com.geniussystems.flutter_gerp_plugin.api.Config
import np.com.geniussystems.flutter_gerp_plugin.api.GerpCheckout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Checkout
import np.com.geniussystems.flutter_gerp_plugin.api.response.Result
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity
import np.com.geniussystems.flutter_gerp_plugin.event.SingleLiveEvent
import np.com.geniussystems.flutter_gerp_plugin.ui.GerpSdkMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import stubs.FlutterHostActivity
import stubs.PaymentServer
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class FlutterGerpPluginTest {
    /**
     * Started as the instance is built. tearDown shuts it down, so no server outlives its test.
     */
    private val payment = PaymentServer("pay-token").also { it.start() }
    private val messenger = BinaryMessenger()
    private val host = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()
    /**
     * Holds, in arrival order, each success value, the code alone of each error, and
     * "notImplemented". Tests read either last() or the whole list.
     */
    private val answers = ArrayList<Any?>()

    /**
     * Attaches in Flutter's order, engine first and then activity, so the plugin has the messenger
     * before it sees the host's activity binding.
     */
    init {
        val plugin = FlutterGerpPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(host.binding)
    }

    @After
    fun tearDown() = payment.shutdown()

    private fun send(method: String, arguments: Any?) =
        messenger.send("flutter_gerp_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
            override fun notImplemented() { answers.add("notImplemented") }
        })

    /**
     * Lists the (method, arguments) pairs the plugin sent toward Dart, in order. Tests compare the
     * whole list, so an extra or repeated call fails them.
     */
    private fun dart() = messenger.received.map { it.second.method to it.second.arguments }

    /**
     * A bare request for calling the web view client's shouldInterceptRequest directly. Only its
     * URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "POST"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the activity that the host started for a result, then hands its result to the host. */
    private fun <T : Activity> startedForResult(type: Class<T>, requestCode: Int, run: (T) -> Unit) {
        // Takes the next intent started for a result and consumes it. The request code separates
        // the top-up splash (2021) from the e-payment page (2020).
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        val activity = controller.get()
        run(activity)
        // The activity has to finish itself. If it never does, waitUntil throws after its
        // 10-second timeout.
        waitUntil { activity.isFinishing }
        // Delivers the activity's result code and intent to the host as Android would, which is
        // where the plugin's outcome comes from.
        shadowOf(host).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        controller.pause().stop().destroy()
    }

    /**
     * Idling first lets the queued startActivity of `from` be recorded. nextStartedActivity then
     * consumes it, so each page is built only once.
     */
    private fun paymentPage(from: FragmentActivity): GerpSdkMainActivity {
        shadowOf(Looper.getMainLooper()).idle()
        return Robolectric.buildActivity(GerpSdkMainActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * A top-up must be accepted at once with true. The payment page is then opened from inside the
     * splash that the host started.
     */
    private fun topUp(onPage: (GerpSdkMainActivity) -> Unit) {
        send("top_up_start", hashMapOf("username" to "ram", "amount" to 500, "product" to "wallet", "token" to "pay-token", "baseurl" to payment.url))
        assertEquals(true, answers.last())
        startedForResult(SplashActivity::class.java, 2021) { onPage(paymentPage(it)) }
    }

    @Test
    fun topUpReachesTheConfirmPageAndDartGetsSuccess() {
        topUp { page ->
            val client = shadowOf(page.webview).webViewClient
            // A request to the payment server's host is answered by the interceptor with the
            // server's own page, here "Pay 500 for ram" as HTML.
            val response = client.shouldInterceptRequest(page.webview, request(payment.url + "genius/payment/"))
            assertTrue(String(response!!.data.readBytes()).contains("Pay 500 for ram"))
            assertEquals("text/html", response.mimeType)
            // The server saw exactly one payment, with the amount 500 recorded as the string
            // "500".
            assertEquals(listOf("ram" to "500"), payment.payments)
            // A request to any other host gives null, so the web view loads that one itself.
            assertNull(client.shouldInterceptRequest(page.webview, request("http://127.0.0.2:9/genius/payment/")))
            // Reaching the confirm URL has to finish the splash (so startedForResult returns) and
            // send one top_up_success to Dart.
            client.onPageFinished(page.webview, payment.url + "genius/payment/confirm?product=wallet&payment_id=p1")
        }
        assertEquals(listOf("top_up_success" to "Wallet Top UP successfully"), dart())
    }

    @Test
    fun cancelFromTheMenuOrBackEndsTheTopUpWithItsMessage() {
        // Two top-ups in one test: the menu's cancel item and the back key each have to finish the
        // page and report a failure. Strings are compared exactly, spaces included.
        topUp { page -> page.onOptionsItemSelected(RoboMenuItem(R.id.action_cancel)) }
        topUp { page -> page.onBackPressed() }
        assertEquals(listOf(" top_up_failed" to "Cancelled ", " top_up_failed" to "Cancelled "), dart())
    }

    @Test
    fun nativeCheckoutGetsTheConfirmPagesValuesOnce() {
        val controller = Robolectric.buildActivity(NativeApp::class.java).setup()
        // Starts a checkout from a plain activity with no Flutter engine. The result comes back
        // through ICheckOutListener.
        GerpCheckout.create(controller.get(), Config("ram", 500, payment.url, "pay-token"))
        val page = paymentPage(controller.get())
        // Recreating the activity before the result comes back stands in for a rotation. The new
        // instance must not start a second checkout.
        val app = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(page.webview).webViewClient.onPageFinished(page.webview,
            payment.url + "genius/payment/confirm?product=wallet&payment_id=p1&payment_method=card&transaction_id=t1&customer_code=c1")
        // The result reaches the recreated instance `app`.
        waitUntil { app.results.isNotEmpty() }
        // Each Checkout field is read from a query parameter of the confirm URL: product,
        // payment_id, payment_method, transaction_id and customer_code.
        assertEquals(Checkout("wallet", "p1", "card", "t1", "c1"), app.results.single().getOrNull())
        assertNull(app.results.single().exceptionOrNull())

        // An observer added after the value was already handed out gets nothing. Only "paid" is
        // seen, never "again paid".
        val event = SingleLiveEvent<String>()
        val seen = ArrayList<String>()
        event.observe(app) { seen.add(it) }
        event.value = "paid"
        event.observe(app) { seen.add("again $it") }
        assertEquals(listOf("paid"), seen)
        controller.pause().stop().destroy()
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A method name the plugin does not handle is answered with notImplemented, and with
        // nothing else.
        send("refund", null)
        assertEquals(listOf<Any?>("notImplemented"), answers)
    }

    /**
     * Only the refresh token varies between tests. A token the server issued lets the session
     * refresh succeed; any other is refused.
     */
    private fun obtain(refreshToken: String, run: (EPaymentActivity) -> Unit) {
        val store = EPaymentStore("pay-token", refreshToken, "https://shop.example/pay", payment.url, 7, "3", "44",
            "SER1", "1", "r9", "monthly", EPaymentStore.movie, "#123456", "#FFFFFF", "SAVE5", useV2Api = true)
        send("obtain", hashMapOf("estore" to store))
        assertEquals(true, answers.last())
        startedForResult(EPaymentActivity::class.java, 2020, run)
    }

    @Test
    fun obtainRefreshesTheSessionOpensThePurchaseAndDartGetsSuccess() {
        obtain(payment.issueRefreshToken()) { page ->
            val web = shadowOf(page.webview)
            // The page is loaded only after the session refresh replies, which happens on another
            // thread.
            waitUntil { web.lastLoadedUrl != null }
            val url = Uri.parse(web.lastLoadedUrl)
            // Each query parameter must carry the store's value, for example sessionId 7,
            // resellerId 3 and discountCoupon SAVE5.
            assertEquals(listOf("movie", "r9", "1", "monthly", "7", "3", "44", "SER1", "SAVE5"),
                listOf("type", "resourceID", "quantity", "subscriptionModel", "sessionId", "resellerId", "subscriberID", "serial", "discountCoupon")
                    .map { url.getQueryParameter(it) })
            // A non-trivial Authorization header has to accompany the load.
            assertTrue(web.lastAdditionalHttpHeaders["Authorization"]!!.length > 20)
            // A confirm URL on the shop's host ends the purchase with obtain_success.
            web.webViewClient.onPageFinished(page.webview, "https://shop.example/payment/confirm?order=1")
        }
        assertEquals(listOf("obtain_success" to "Purchased successfully"), dart())
    }

    @Test
    fun cancelledObtainAbortsTheProductAtItsActionBaseUrl() {
        obtain(payment.issueRefreshToken()) { page ->
            waitUntil { shadowOf(page.webview).lastLoadedUrl != null }
            shadowOf(page.webview).webViewClient.onPageFinished(page.webview,
                "https://shop.example/payment/cancel?product=X&action_base_url=" + Uri.encode(payment.url))
        }
        // The abort goes to the server named by action_base_url and replies on another thread,
        // hence the wait.
        waitUntil { payment.aborted.isNotEmpty() }
        assertEquals(listOf("X"), payment.aborted)
        assertEquals(listOf("obtain_failed" to "cancelled"), dart())
    }

    @Test
    fun refusedRefreshFailsTheObtain() {
        // Nothing is driven here, so the page must finish by itself once the refresh is refused.
        obtain("unknown") {}
        assertEquals(listOf("obtain_failed" to "session_refresh_failed"), dart())
    }
}

/**
 * A native host for GerpCheckout. `results` keeps every Result the listener receives, so the test
 * can check that exactly one arrived.
 */
class NativeApp : FragmentActivity(), GerpCheckout.ICheckOutListener {
    val results = ArrayList<Result<Checkout>>()

    override fun onResult(response: Result<Checkout>) {
        results.add(response)
    }
}
