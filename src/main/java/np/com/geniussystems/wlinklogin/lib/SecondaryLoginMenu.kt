/*
 * Shows the secondary login methods that the launching intent allows and forwards the app id and
 * client identifier to the method the user picks. The boolean extras decide which of the SMS row,
 * the QR row and the QR info button are visible, and a prompt to choose appears only when both
 * methods are offered. SMS opens OTPRequestActivity straight away, while QR first checks
 * connectivity and then opens BarCodeScannerActivity; either way this menu finishes. The info
 * button opens a dialog explaining QR login.
 */
package np.com.geniussystems.wlinklogin.lib

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import np.com.geniussystems.wlinklogin.lib.base.BaseActivity

class SecondaryLoginMenu : BaseActivity() {
     var llSmsLogin : LinearLayout? = null
     var llQrLogin : LinearLayout?= null
     var ibQrLogin: ImageButton? = null
    /**
     * Holds the most recently shown info dialog so that its close button can cancel it; each call
     * to showAlertDialog replaces it.
     */
    var alert: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary_login_menu)
        val data = intent
        // Missing extras default to false, so a launch with neither flag hides both login rows.
        val is_sms_enabled = data.getBooleanExtra("is_sms_enabled",false)
        val is_qr_enabled = data.getBooleanExtra("is_qr_enabled",false)
        val appId = data.getStringExtra("appid")
        val client_identifier = data.getStringExtra("client_identifier")
        llSmsLogin=findViewById(R.id.btn_sms_login)
        llQrLogin=findViewById(R.id.btn_qr_login)
        ibQrLogin=findViewById(R.id.btn_qr_login_info)
        ibQrLogin?.setOnClickListener(View.OnClickListener {
            showAlertDialog()
        })
        if (is_sms_enabled){
           llSmsLogin?.visibility = View.VISIBLE
        } else{
            llSmsLogin?.visibility = View.GONE
        }
        if (is_qr_enabled){
           llQrLogin?.visibility = View.VISIBLE
            // The info button is shown and hidden together with the QR row, so it never appears on
            // its own.
            ibQrLogin?.visibility = View.VISIBLE
        } else{
            llQrLogin?.visibility = View.GONE
            ibQrLogin?.visibility = View.GONE
        }

        // Unlike the QR path, this does not check connectivity before leaving the menu.
        llSmsLogin?.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, OTPRequestActivity::class.java)
            intent.putExtra("appid", appId)
            intent.putExtra("client_identifier", client_identifier)
            startActivity(intent)
            // Finishing the menu means Back from the OTP request screen does not return here.
            finish()
        })
        llQrLogin?.setOnClickListener(View.OnClickListener {
            if (this.checkNetwork(this@SecondaryLoginMenu)) {
                val intent = Intent(this, BarCodeScannerActivity::class.java)
                intent.putExtra("appid", appId)
                intent.putExtra("client_identifier", client_identifier)
                startActivity(intent)
                finish()
            } else {
                // Network is not available
                Toast.makeText(this@SecondaryLoginMenu, "No Intenet", Toast.LENGTH_SHORT).show()
            }
        })

        // The prompt is shown only when there is a choice; with one method or none, it is hidden.
        if (is_sms_enabled && is_qr_enabled){
            findViewById<TextView>(R.id.tv_choose_option).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tv_choose_option).visibility = View.GONE
        }
    }

  /**
   * Inflates dialog_qrlogin_info with no parent and gives the window a transparent background, so
   * only the layout's own drawing is visible. The dialog can be closed by tapping outside it or by
   * using the close icon.
   */
  fun showAlertDialog(){



      val builder: AlertDialog.Builder = AlertDialog.Builder(this)
      val customDialog = layoutInflater.inflate(R.layout.dialog_qrlogin_info, null)
     val closeButton: ImageButton = customDialog.findViewById(R.id.btn_close_icon)
      builder.setView(customDialog)
      alert = builder.create()
      alert?.setCanceledOnTouchOutside(true)
      alert?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      alert?.show()

      closeButton.setOnClickListener(View.OnClickListener {
          alert?.cancel()
      })

  }

    /**
     * Applies the same test as OTPVerificationActivity.checkNetwork. Before M it uses
     * NetworkInfo.isConnected, and from M on it counts only Wi-Fi or cellular transports on the
     * active network as connected.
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
