/*
 * Bridges a Flutter method channel to two native Android screens, a wallet top-up and an e-payment
 * flow. Dart calls arrive in onMethodCall, which copies the argument map into an Intent and starts
 * the screen for a result with request code 2021 or 2020. The outcome comes back later through
 * onActivityResult and is sent to Dart as a new call on the same channel. The channel must exist
 * and an activity must be attached before calls arrive, since both are lateinit. A cancelled
 * e-payment whose result carries a url can also send an abort request built from that url.
 */
package np.com.geniussystems.flutter_gerp_plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.Serializable
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity
import np.com.geniussystems.flutter_gerp_plugin.model.ProductBody
import np.com.geniussystems.flutter_gerp_plugin.network.AbortPaymentApiService
import np.com.geniussystems.flutter_gerp_plugin.network.AbortPaymentApiServiceManager

class FlutterGerpPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Replaced on each attach; onMethodCall uses it to launch screens and build intents.
   */
  private lateinit var activity: Activity
  /**
   * Held only so the result listener can be removed again on detach.
   */
  private var binding: ActivityPluginBinding? = null

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_gerp_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "top_up_start") {
      val intent = Intent(activity.applicationContext, SplashActivity::class.java)
      // Arguments must be a map; a missing key's toString() yields the text "null", while "amount"
      // must hold an Int or the cast throws.
      val arg =  call.arguments as HashMap<*,*>

      intent.putExtra("username", arg["username"].toString())
      intent.putExtra("amount", arg["amount"] as Int)
      intent.putExtra("product", arg["product"].toString())
      intent.putExtra("token", arg["token"].toString())
      intent.putExtra("baseurl", arg["baseurl"].toString())

      // Request code 2021 is what onActivityResult matches to route the outcome as a top-up.
      activity.startActivityForResult(intent, 2021)

      // Replies only that the screen was launched; success or failure reaches Dart later via
      // invokeMethod.
      result.success(true)

      return
    }

    if (call.method == "obtain") {
      val intent = Intent(activity.applicationContext, EPaymentActivity::class.java)

      val arg =  call.arguments as HashMap<*,*>
      // The value must be Serializable to be stored in the Intent extras.
      val estore = arg["estore"] as Serializable

      intent.putExtra("estore", estore)

      activity.startActivityForResult(intent, 2020)

      result.success(true)

    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    binding.addActivityResultListener(this)
    this.binding = binding
  }

  override fun onDetachedFromActivity() {
    binding?.removeActivityResultListener(this)
    binding = null
  }

  /**
   * Reusing attach and detach re-registers the result listener on the new binding after a
   * configuration change.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  /**
   * Returns true for every request code, so each result is claimed here; result codes other than
   * OK and CANCELED send nothing to Dart.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      when (requestCode) {
        2020 -> {
          when (resultCode) {
            Activity.RESULT_OK            -> channel.invokeMethod("obtain_success", "Purchased successfully")
            Activity.RESULT_CANCELED      -> {
              // The abort request is issued before Dart hears of the failure.
              if (data != null) {
                val url = data.getStringExtra("url")

                if (url != null) {
                  callAbortApi(url)
                }

              }

              // A missing "type" extra becomes the text "null".
              if (data != null) channel.invokeMethod("obtain_failed", data.getStringExtra("type").toString())
              else channel.invokeMethod("obtain_failed", "Failed")
            }
          }
        }

        2021 -> {
          when (resultCode) {
            Activity.RESULT_OK            -> channel.invokeMethod("top_up_success", "Wallet Top UP successfully")
            Activity.RESULT_CANCELED      -> {
              if (data != null) channel.invokeMethod(" top_up_failed", data.getStringExtra("error").toString())
              else channel.invokeMethod(" top_up_failed", "Failed")
            }
          }
        }

      }

      return true
    }

  private  fun callAbortApi(url: String) {
    // The check ignores case. For a query "?product=p1&action_base_url=b" the payload is
    // ProductBody("p1") sent to base url "b"; an absent parameter becomes an empty string.
    if(url.contains("product", true)) {
      val uri = Uri.parse(url)
      val product = uri.getQueryParameter("product") ?: ""
      val payload = ProductBody(product)

      val actionBaseUrl  = uri.getQueryParameter("action_base_url") ?: ""
      val apiService = AbortPaymentApiService()
      val abortPaymentApiServiceManager = AbortPaymentApiServiceManager(apiService)

      abortPaymentApiServiceManager.abortPayment(actionBaseUrl, payload)
    }
  }
}
