/*
 * Scans a login code with the back camera and checks it with the sign-in service. It then either
 * starts UserSelectionActivity with the returned token or broadcasts a failed login result. On
 * Android 6 and later, onResume asks for camera permission and starts the preview once it is
 * granted, either directly or through onRequestPermissionsResult. onPause releases the camera, so
 * every return to the screen goes through that check again. The decoded text, with the appid and
 * client_identifier extras of the launching intent, drives the validation request, and the
 * activity finishes after either outcome.
 */
package np.com.geniussystems.wlinklogin.lib

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import java.io.IOException
import kotlinx.coroutines.launch
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager
import np.com.geniussystems.wlinklogin.lib.base.BaseActivity

class BarCodeScannerActivity : BaseActivity() {

    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, onPause and the permission
     * result that all use it.
     */
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bar_code_scanner)
        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)

        // Either extra may be absent; the toString() calls below then send the text "null" as its
        // value.
        val appId = intent.getStringExtra("appid")
        val clientIdentifier = intent.getStringExtra("client_identifier")

        codeScanner = CodeScanner(this, scannerView)
        codeScanner.camera = CodeScanner.CAMERA_BACK
        codeScanner.formats = CodeScanner.ALL_FORMATS

        codeScanner.autoFocusMode = AutoFocusMode.SAFE // or CONTINUOUS
        // SINGLE mode stops decoding after the first result, so the decode callback runs once per
        // preview start.
        codeScanner.scanMode = ScanMode.SINGLE // or CONTINUOUS or PREVIEW
        codeScanner.isAutoFocusEnabled = true // Whether to enable auto focus or not
        codeScanner.isFlashEnabled = false // Whether to enable flash or not

        // Callbacks
        codeScanner.decodeCallback = DecodeCallback {
            // The decode callback is moved onto the main thread here, so the progress view can be
            // touched and the coroutine launched from it.
            runOnUiThread {
                val progress = findViewById<ProgressBar>(R.id.progress)
                progress.visibility = View.VISIBLE
                lifecycleScope.launch {
                    // The scanned text becomes the service's second argument, while the base
                    // address is fixed.
                    val wlinkApiService = WlinkApiService("https://worldlink.com.np", it.text)
                    val serviceManager = WlinkApiServiceManager(wlinkApiService)
                    // An unreachable server fails the login like a refusing one.
                    val response = try {
                        serviceManager.validateToken(appId.toString(), clientIdentifier.toString())
                    } catch (e: IOException) {
                        null
                    }
                    // There are three outcomes. A successful reply whose error flag is not true,
                    // including one with no body, leads to user selection. A successful reply with
                    // error true broadcasts the service's code. Anything else, including a null
                    // response after an IOException, broadcasts code -1.
                    if (response?.isSuccessful == true) {
                        val responseData = response.body()
                        if (responseData?.error == true) {
                            val resultIntent = Intent("np.com.worldlink.LOGIN_RESULT")
                            resultIntent.putExtra("is_error", true)
                            resultIntent.putExtra("code", responseData.code)
                            resultIntent.putExtra("message", "Login failed")
                            sendBroadcast(resultIntent)
                        } else {
                            val intent = Intent(this@BarCodeScannerActivity, UserSelectionActivity::class.java)
                            intent.putExtra("is_error", false)
                            // The token extra is null when the body or its response part is
                            // missing.
                            intent.putExtra("token",responseData?.response?.token)
                            startActivity(intent)
                        }
                    } else {
                        // On a null response the message extra is null; otherwise it carries the
                        // raw error body text.
                        val error = response?.errorBody()?.string()
                        val resultIntent = Intent("np.com.worldlink.LOGIN_RESULT")
                        resultIntent.putExtra("is_error", true)
                        resultIntent.putExtra("code", -1)
                        resultIntent.putExtra("message", error)
                        sendBroadcast(resultIntent)
                    }
                    // Runs after every branch, so the scanner closes whether login succeeded or
                    // not; on success, user selection was already started before finish.
                    progress.visibility = View.GONE
                    finish()
                }
            }
        }
        codeScanner.errorCallback = ErrorCallback {
            runOnUiThread {
                // The camera error message is only shown; scanning is not retried until the view
                // is tapped or the activity resumes.
                Toast.makeText(this, "Camera initialization error: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
        // Start preview mode
        scannerView.setOnClickListener {
            // Tapping restarts the preview, for example after SINGLE mode stopped following a
            // failed decode.
            codeScanner.startPreview()
        }
    }
    /**
     * Once the camera was refused, the reason is shown first and its button asks again.
     */
    private fun requestPermissionIfNeeded() {
        // Three cases: if granted, the preview starts; if no rationale is due, the permission is
        // asked for directly; otherwise the explanation dialog comes first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            codeScanner.startPreview()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // 123 is the request code that onRequestPermissionsResult matches.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 123)
        } else {
            AlertDialog.Builder(this).setMessage("The camera is needed to scan the login code.")
                .setPositiveButton("Ok") { _, _ -> requestPermissions(arrayOf(Manifest.permission.CAMERA), 123) }
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 123) {
            // grantResults can be empty when the request is interrupted, so its size is checked
            // before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                codeScanner.startPreview()
            } else {
                Toast.makeText(this, "Feature unavailable without permission", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
    override fun onResume() {
        super.onResume()

        // The runtime permission calls exist from API 23; below it the camera is granted at
        // install, and the preview starts only when the view is tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionIfNeeded()
        }
    }

    override fun onPause() {
        // Frees the camera as the activity leaves the foreground; onResume starts it again.
        codeScanner.releaseResources()
        super.onPause()
    }

}
