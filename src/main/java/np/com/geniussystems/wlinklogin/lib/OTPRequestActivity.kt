/*
 * Collects a phone number and asks the sign-in service to send a verification code to it. This
 * happens only when a Wi-Fi or cellular network is present and the number has at least 10
 * characters. The appid and client_identifier extras of the launching intent are kept in fields
 * and forwarded, with the number, to OTPVerificationActivity once the request succeeds. A shared
 * dialog from SingletonDilaog is shown before the request and dismissed after it returns or fails
 * with an IOException.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import kotlinx.coroutines.launch
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity
import np.com.geniussystems.wlinklogin.lib.helper.SingletonDilaog

class OTPRequestActivity : BaseActivity() {

    private var continueButton : Button ?= null
    private var  etRegisteredNumber : EditText ?= null
    var appId : String?= null
    var clientIdentifier : String?= null
    var progressbar : SingletonDilaog?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otprequest)
        progressbar = SingletonDilaog.getInstance()
        continueButton = findViewById(R.id.btn_request)
        etRegisteredNumber = findViewById(R.id.et_phone_number)

        intent?.let {
            appId = it.getStringExtra("appid")
            clientIdentifier = it.getStringExtra("client_identifier")
        }
        continueButton?.setOnClickListener {
            if(checkNetwork(this)){
                val number = etRegisteredNumber?.text.toString()
                // The length check already covers isNotEmpty; the text is only measured, not
                // checked for digits.
                if(number.isNotEmpty() && number.length >= 10){
                    progressbar?.show(this,getString(R.string.sending_verification_code))
                    // The service gets an empty second argument, since no scanned code exists in
                    // this flow.
                    val wlinkApiService = WlinkApiService("https://worldlink.com.np","")
                    val serviceManager = WlinkApiServiceManager(wlinkApiService)
                    // Runs in lifecycleScope, so the request is cancelled if the activity is
                    // destroyed before it returns.
                    lifecycleScope.launch {
                      sendOtpRequest(serviceManager,this@OTPRequestActivity,number)
                    }

                }else{

                    Toast.makeText(this,"Please, Enter valid mobile number.",Toast.LENGTH_SHORT).show()

                }

            }else{
                Toast.makeText(this,"No Intenet",Toast.LENGTH_SHORT).show()
            }
        }

    }


    /**
     * On API 23 and later a network counts only with Wi-Fi or cellular transport, so an
     * Ethernet-only link returns false; older versions use the connected state of NetworkInfo.
     */
    private fun checkNetwork(context: Context): Boolean{
        val cm = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            val activeNetwork = cm.activeNetwork ?: return false
            val nc = cm.getNetworkCapabilities(activeNetwork) ?: return false
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

        } else {
            val activeNetwork = cm.activeNetworkInfo ?: return false
            activeNetwork.isConnected
        }
    }


    /**
     * Asks the sign-in service to send a code to the number; once it is sent, the code is asked
     * for. A refusal tells the user why.
     */
    private suspend fun sendOtpRequest(serviceManager: WlinkApiServiceManager, context: Context, number: String) {
        // An IOException dismisses the dialog, shows its message and returns before any
        // navigation.
        val response = try {
            serviceManager.requestOtp(number)
        } catch (e: IOException) {
            progressbar?.dismiss()
            Toast.makeText(context, "${e.message}", Toast.LENGTH_SHORT).show()
            return
        }
        progressbar?.dismiss()
        // Both conditions must hold: an HTTP success status and an error flag that is explicitly
        // false. A missing body or a null flag falls to the else branch.
        if (response.isSuccessful && response.body()?.error == false) {
            val intent = Intent(context, OTPVerificationActivity::class.java)
            intent.putExtra("cell_number", number)
            intent.putExtra("appid", appId)
            intent.putExtra("client_identifier", clientIdentifier)
            startActivity(intent)
        } else {
            // A missing, malformed or text-less error body leaves reason null, and the HTTP status
            // message is shown instead. For example, a 200 reply with error true has no error
            // body.
            val reason = try {
                Gson().fromJson(response.errorBody()?.string(), LoginErrorResponse::class.java)?.response
            } catch (e: JsonParseException) {
                null
            }
            Toast.makeText(context, reason ?: response.message(), Toast.LENGTH_SHORT).show()
        }
    }
}
