// Example: the Flutter engine's part for the plugin (through the host stand-in), against the
// stand-in payment server: a wallet top-up and an e-payment, and what Dart gets back.
// Run: mvn test -Dtest=FlutterGerpPluginExample
package examples

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import np.com.geniussystems.flutter_gerp_plugin.FlutterGerpPlugin
import np.com.geniussystems.flutter_gerp_plugin.SplashActivity
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity
import np.com.geniussystems.flutter_gerp_plugin.ui.GerpSdkMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FlutterHostActivity
import stubs.PaymentServer
import testsupport.waitUntil

/**
 * Drives the plugin as the Flutter engine would: it attaches the plugin to a messenger and a host
 * activity, sends two method calls, and plays out each native screen the plugin starts until it
 * finishes, so the host can pass the result back.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterGerpPluginExample {
    /**
     * Calls the plugin makes back toward Dart arrive in receive and are only printed, which shows
     * what Dart would get.
     */
    private val messenger = object : BinaryMessenger() {
        override fun receive(channel: String, call: MethodCall) = println("Dart gets ${call.method}: ${call.arguments}")
    }
    /**
     * Built and set up once per test instance; every started activity is read from and answered
     * through this host's shadow.
     */
    private val host = Robolectric.buildActivity(FlutterHostActivity::class.java).setup().get()

    /**
     * Sends one method call on the plugin's channel and prints whichever of the three
     * MethodChannel.Result outcomes the plugin reports.
     */
    private fun send(method: String, arguments: Any?) =
        messenger.send("flutter_gerp_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = println("$method answered $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("$method failed: $errorCode")
            override fun notImplemented() = println("$method is not implemented")
        })

    /** The screen the plugin started runs until it finishes, and the host hands its result back. */
    private fun <T : Activity> runStarted(type: Class<T>, page: (T) -> Unit) {
        // Takes the latest activity the host started for a result, so this must come after the
        // send that started it, or there is none to take.
        val started = shadowOf(host).nextStartedActivityForResult
        // Builds the started screen from the exact intent the plugin sent, so its extras reach
        // onCreate.
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        // The page callback acts as the user on the screen, for example a web page finishing on a
        // confirm URL.
        page(controller.get())
        // Blocks until the screen has called finish(), because its result code and intent are only
        // final after that.
        waitUntil { controller.get().isFinishing }
        // Hands the screen's result code and intent back to the host under the original intent,
        // which is how the plugin's result handling gets to answer the pending call.
        shadowOf(host).receiveResult(started.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        // Ends the screen's lifecycle so it does not linger into the next call.
        controller.pause().stop().destroy()
    }

    @Test
    fun run() {
        val server = PaymentServer("wallet-token").also { it.start() }
        val plugin = FlutterGerpPlugin()
        // Attaches to the engine first and then to the activity, the order the Flutter embedding
        // uses.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(host.binding)

        // The map carries the keys SplashActivity reads into Config: username, amount, baseurl and
        // token.
        send("top_up_start", hashMapOf("username" to "ram", "amount" to 500, "product" to "wallet", "token" to "wallet-token", "baseurl" to server.url))
        // SplashActivity only runs the checkout, so the example waits for it to start the payment
        // page and then drives that page.
        runStarted(SplashActivity::class.java) { splash ->
            waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
            val page = Robolectric.buildActivity(GerpSdkMainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            val client = shadowOf(page.webview).webViewClient
            // Reports a finished load of the confirm URL, whose query carries the product, payment
            // id and transaction id of the payment.
            client.onPageFinished(page.webview, server.url + "genius/payment/confirm?product=wallet&payment_id=p-1&transaction_id=t-1")
        }

        // The store carries a refresh token issued by the server, so EPaymentActivity's session
        // refresh can succeed before it opens the payment page.
        val store = EPaymentStore("wallet-token", server.issueRefreshToken(), "https://shop.example/pay", server.url, 7,
            "3", "44", "STB-001", "1", "movie-42", "rent", EPaymentStore.movie, "#0D47A1", "#FFFFFF", useV2Api = true)
        // Sent under the key estore, which EPaymentActivity reads as a serializable extra.
        send("obtain", hashMapOf("estore" to store))
        runStarted(EPaymentActivity::class.java) { page ->
            waitUntil { shadowOf(page.webview).lastLoadedUrl != null }
            println("payment page: ${shadowOf(page.webview).lastLoadedUrl}")
            // A URL containing /payment/confirm makes EPaymentActivity end with RESULT_OK.
            shadowOf(page.webview).webViewClient.onPageFinished(page.webview, "https://shop.example/payment/confirm?order=1")
        }
        server.shutdown()
    }
}
