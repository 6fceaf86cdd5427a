/*
 * Takes a one-time code for a cell number, sends it to the login service for verification, and on
 * success hands the returned token to UserSelectionActivity and closes. The app id, client
 * identifier and cell number come from the launching intent's extras. The code is sent either when
 * the OtpView completes or when the validate button is tapped, and both paths run the same steps
 * in lifecycleScope. Each path checks connectivity first and shows the shared progress dialog, and
 * every handled outcome dismisses it before a toast or the next screen. Failures appear as "code :
 * message" toasts, with the message read from an error body in one of two JSON shapes.
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mukesh.OtpView

import java.io.IOException

import kotlinx.coroutines.launch

import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse
import np.com.geniussystems.wlinklogin.lib.api.model.LoginErrorResponse2
import np.com.geniussystems.wlinklogin.lib.api.model.PinVerifyBody
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity
import np.com.geniussystems.wlinklogin.lib.helper.SingletonDilaog

class OTPVerificationActivity : BaseActivity() {
    private var otpView: OtpView? = null
    private var validateButton: Button? = null
    var otpValue: String? =null
    /**
     * Taken from SingletonDilaog.getInstance() in onCreate and shown while a verification request
     * is in flight.
     */
    var progressbar: SingletonDilaog? = null
    /**
     * Set from the "client_identifier" extra and sent through toString(), so a missing extra
     * reaches the request as the text "null"; appId is handled the same way.
     */
    var clientIdentifier: String? = null
    var appId: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otpactivity)
        progressbar=SingletonDilaog.getInstance()
        // Read once here and captured by both listeners; if the extra is absent, an empty string
        // is sent as the cell number.
        val cellNumber = intent?.getStringExtra("cell_number")
        validateButton = findViewById(R.id.validate_button)

        val data = intent
        if (data != null) {
            // This local shadows the field, so the field is set explicitly through this.appId on
            // the next lines.
            val appId = data.getStringExtra("appid")
            val client_identifier = data.getStringExtra("client_identifier")
            this.appId=appId
            this.clientIdentifier=client_identifier
        }
        otpView = findViewById(R.id.otp_view)
        // Fires once every digit is entered, so a full code is sent without tapping the button.
        otpView?.setOtpCompletionListener { otp: String?->
            otpValue = otp

            // Without a network, nothing is sent and the progress dialog is never shown.
            if (this.checkNetwork(this@OTPVerificationActivity)) {
                progressbar?.show(this@OTPVerificationActivity,getString(R.string.please_wait))
                // A new service and manager are built for every attempt; nothing is kept between
                // tries.
                val apiService = WlinkApiService("https://login.example", "")
                val api= WlinkApiServiceManager(apiService)
            // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed
            // before it answers.
            lifecycleScope.launch {
                // An unreachable server is told like a refusal, without a code.
                val response= try {
                    // The literal "0.1" is passed through unchanged as the third argument,
                    // alongside the ids from the intent.
                    api.verifyPin(appId.toString(),clientIdentifier.toString(),"0.1", PinVerifyBody(cellNumber ?: "",otp!!))
                } catch (e: IOException) {
                    progressbar?.dismiss()
                    Toast.makeText(baseContext, "${e.message}", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Covers only 2xx statuses; any other status goes to the error-body parsing below.
                if (response.isSuccessful){
                    val tokenObj = response.body()
                    // Compared with false so a missing error flag (null), or no body, is not
                    // treated as success.
                    if (tokenObj?.error == false){
                        val intent = Intent(this@OTPVerificationActivity, UserSelectionActivity::class.java)
                        // The token may be null if the body has no response object; the next
                        // screen receives whatever is there.
                        intent.putExtra("token", tokenObj.response?.token)
                        progressbar?.dismiss()
                        startActivity(intent)
                        // Finishing removes this screen, so Back from the user selection does not
                        // return to code entry.
                        finish()
                    } else {
                        progressbar?.dismiss()
                        // Example: a 200 reply whose body has error=true and code 401 shows "401 :
                        // Login failed", and a 200 reply with no body shows "200 : Login failed".
                        Toast.makeText(baseContext, "${tokenObj?.code ?: response.code()} : Login failed", Toast.LENGTH_SHORT).show()
                    }
                }else{

                    // The error body is read into a string once, so both parse attempts below work
                    // on the same text.
                    val errorString = response.errorBody()?.string()
                    val gson = Gson()

                        // A body that is empty or no JSON leaves the HTTP status code and "Login failed".
                        var error_code:Int? = response.code()
                        var error_res:String? = "Login failed"
                    try {
                        // The first attempt expects the message as a plain string; a null result
                        // skips the let and keeps the defaults.
                        gson.fromJson(errorString, LoginErrorResponse::class.java)?.let { errorResponse ->
                            error_code = errorResponse.code
                            error_res = errorResponse.response
                        }
                    } catch (e: JsonSyntaxException) {
                        // Some error bodies carry a list of messages per field instead of a plain string
                        try {
                            gson.fromJson(errorString, LoginErrorResponse2::class.java)?.let { errorResponse ->
                                error_code = errorResponse.code
                                // Only the first message in the cellNumber list is shown; an empty
                                // or missing list leaves the message null, and the toast then
                                // reads "<code> : null".
                                error_res = errorResponse.response?.cellNumber?.getOrNull(0)
                            }
                        } catch (e: JsonSyntaxException) {
                        }
                    }
                    progressbar?.dismiss()
                    // The message shows either the parsed code and text or the defaults set above.
                    Toast.makeText(baseContext, "$error_code : $error_res", Toast.LENGTH_SHORT).show()

                }
            }


            } else {
                // Network is not available
                Toast.makeText(this@OTPVerificationActivity, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs the same steps as the completion listener, but sends whatever the OTP view holds,
        // even when fewer digits than a full code have been entered.
        validateButton?.setOnClickListener(View.OnClickListener {
            if (this.checkNetwork(this@OTPVerificationActivity)) {
                progressbar?.show(this@OTPVerificationActivity,getString(R.string.please_wait))
                val apiService = WlinkApiService("https://login.example", "")
                val api= WlinkApiServiceManager(apiService)
                lifecycleScope.launch {
                    // Sends the digits that the OTP view holds now.
                    val response= try {
                        api.verifyPin(appId.toString(),clientIdentifier.toString(),"0.1", PinVerifyBody(cellNumber ?: "",otpView?.text.toString()))
                    } catch (e: IOException) {
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "${e.message}", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    if (response.isSuccessful){
                        val tokenObj = response.body()
                        if (tokenObj?.error == false){
                            val intent = Intent(this@OTPVerificationActivity, UserSelectionActivity::class.java)
                            intent.putExtra("token", tokenObj.response?.token)
                            progressbar?.dismiss()
                            startActivity(intent)
                            finish()
                        } else {
                            progressbar?.dismiss()
                            Toast.makeText(baseContext, "${tokenObj?.code ?: response.code()} : Login failed", Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        val errorString = response.errorBody()?.string()
                        val gson = Gson()

                        var error_code:Int? = response.code()
                        var error_res:String? = "Login failed"
                        try {
                            gson.fromJson(errorString, LoginErrorResponse::class.java)?.let { errorResponse ->
                                error_code = errorResponse.code
                                error_res = errorResponse.response
                            }
                        } catch (e: JsonSyntaxException) {
                            try {
                                gson.fromJson(errorString, LoginErrorResponse2::class.java)?.let { errorResponse ->
                                    error_code = errorResponse.code
                                    error_res = errorResponse.response?.cellNumber?.getOrNull(0)
                                }
                            } catch (e: JsonSyntaxException) {
                            }
                        }
                        progressbar?.dismiss()
                        Toast.makeText(baseContext, "$error_code : $error_res", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Network is not available
                Toast.makeText(this@OTPVerificationActivity, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Below Android M, this relies on the deprecated NetworkInfo.isConnected. From M on, it
     * returns true only when the active network has a Wi-Fi or cellular transport, so a network on
     * another transport alone, such as Ethernet, counts as no connection.
     */
    private fun checkNetwork(context: Context): Boolean
    {
        val mConnectivityMgr: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            @Suppress("DEPRECATION") val mNetworkInfo = mConnectivityMgr.activeNetworkInfo
            @Suppress("DEPRECATION")
            mNetworkInfo != null && mNetworkInfo.isConnected
        }
        else
        {
            val mNetwork = mConnectivityMgr.activeNetwork ?: return false
            val networkCapabilities = mConnectivityMgr.getNetworkCapabilities(mNetwork)
                ?: return false
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR)
        }
    }
}
