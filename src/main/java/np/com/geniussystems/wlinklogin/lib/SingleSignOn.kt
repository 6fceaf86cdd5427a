/*
 * Runs a single sign-on flow for a host FragmentActivity and reports the outcome through a
 * SingleSignOnCallback. init must run first, while the activity can still register result
 * launchers, to set up the account chooser launcher, the permission launcher and a receiver for
 * the LOGIN_RESULT broadcast. login checks the contacts permission on API 23 and up. It then opens
 * the system account chooser limited to the companion app's account type, or falls back to the
 * secondary login screen or an error broadcast. A chosen account is turned into an auth token on a
 * worker thread and exchanged through WlinkApiServiceManager. Failure paths broadcast
 * "back_press", which the receiver reports as onLoginError(null), and deinit unregisters that
 * receiver.
 */
package np.com.geniussystems.wlinklogin.lib

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.auth0.android.jwt.JWT
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiService
import np.com.geniussystems.wlinklogin.lib.api.WlinkApiServiceManager

/**
 * enableQRLogin and enableSMSLogin only matter when the companion app is not installed; appId and
 * clientIdentifier are only passed on to SecondaryLoginMenu.
 */
class SingleSignOn(
    val activity: FragmentActivity,
    private val enableQRLogin: Boolean,
    private val enableSMSLogin: Boolean,
    val appId: String,
    val clientIdentifier: String
) {

    /**
     * Every result goes through this callback, so while it is null the results are dropped.
     */
    private var callback: SingleSignOnCallback? = null


    fun setOnSingleSignOnCallback(callback: SingleSignOnCallback?) {
        this.callback = callback
    }

    private val receiver = LoginBroadCastReceiver()
    /**
     * Read only by getCellNumber, which decodes it as a JWT.
     */
    var mwClientToken: String? = null
    /**
     * Set in init; until then the ?. call in the result launcher yields a null future.
     */
    private var mAccountManager: AccountManager? = null
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Handles the account chooser's result. A cancelled chooser, no network or any failure along
     * the way ends in goBack.
     */
    private fun registerLauncher() {
        resultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result ->

                if (result.resultCode == Activity.RESULT_OK) {
                    // No token fetch is tried offline; a toast is shown and the flow ends as a
                    // back press.
                    if (checkNetwork(activity)) {
                        val data = result.data

                        var authToken: String? = null
                        // These keys are the values of AccountManager.KEY_ACCOUNT_TYPE and
                        // KEY_ACCOUNT_NAME, which the chooser intent returns for the picked
                        // account.
                        val accountType: String? = data?.getStringExtra("accountType")
                        val accountName: String? = data?.getStringExtra("authAccount")

                        // getAuthToken returns a future at once, and passing the activity lets the
                        // authenticator show its own screens. Account rejects an empty name or
                        // type, so a result without "authAccount" throws here and is turned into a
                        // back press.
                        val mAccountManagerFuture = try {
                            mAccountManager?.getAuthToken(
                                Account(accountName, accountType),
                                "Full access",
                                null,
                                activity,
                                null,
                                null
                            )
                        } catch (e: Exception) {
                            goBack()
                            return@registerForActivityResult
                        }

                        // Reading the future's result blocks until the authenticator answers, so
                        // it is done on a separate thread instead of the main thread.
                        Thread(Runnable {
                            var bnd: Bundle? = null
                            try {
                                bnd = mAccountManagerFuture?.result
                                authToken = bnd?.getString(AccountManager.KEY_AUTHTOKEN)
                                Log.d(
                                    "myWorldLink",
                                    "GetToken Bundle is $bnd $authToken"
                                )
                                // Back on the UI thread only the service objects are built; the
                                // network call itself runs in a coroutine.
                                activity.runOnUiThread {
                                    val wlinkApiService = WlinkApiService(
                                        "https://sso.example",
                                        authToken.toString()
                                    )
                                    val wlinkApiServiceManager = WlinkApiServiceManager(
                                        wlinkApiService
                                    )
                                    GlobalScope.launch {
                                        // An unreachable service is a failed login too.
                                        val authResult = try {
                                            wlinkApiServiceManager.authToken()
                                        } catch (e: IOException) {
                                            null
                                        }
                                        // Only a non-null walletAuthToken counts as success. A
                                        // null result from an IOException or a missing token both
                                        // end in goBack, which reaches the callback as
                                        // onLoginError(null).
                                        if (authResult?.walletAuthToken != null) {
                                            callback?.onLoginSuccess(
                                                authResult.walletAuthToken,
                                                authResult.username
                                            )
                                        } else {
                                            goBack()
                                        }
                                    }
                                }

                            } catch (e: Exception) {
                                // Covers errors from the future, such as a cancelled or failed
                                // authenticator request.
                                e.printStackTrace()
                                goBack()
                            }
                        }).start()

                    } else {
                        Toast.makeText(activity, "No Intenet", Toast.LENGTH_SHORT).show()
                        goBack()
                    }
                } else {
                    goBack()
                }

            }
    }

    /**
     * On API 23 and up it needs an active network with a Wi-Fi or cellular transport; a network
     * with only another transport, such as Ethernet, counts as offline. Older versions rely on
     * NetworkInfo.isConnected.
     */
    private fun checkNetwork(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connMgr.activeNetwork ?: return false
            val actNetwork = connMgr.getNetworkCapabilities(network) ?: return false
            return when {
                actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        } else {
            val networkInfo = connMgr.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    }

    /**
     * The receiver registered in init gets this broadcast and calls onLoginError(null), so every
     * failure path here is reported as an error with no message.
     */
    private fun goBack() {
        val intent = Intent("np.com.worldlink.LOGIN_RESULT")
        intent.putExtra("from", "back_press")
        activity.sendBroadcast(intent)

    }

    /**
     * Must be called before login, because it sets up both launchers and mAccountManager, and
     * paired with deinit, which removes the receiver.
     */
    fun init() {
        registerLauncher()
        // If the permission is granted, the flow continues to the account chooser. If it is denied
        // and no rationale should be shown, which is the case after a permanent denial, a dialog
        // offers the settings page. If it is denied with a rationale, the flow ends as a back
        // press.
        requestPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                getAccounts()
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.READ_CONTACTS
                    )
                ) {
                    val alertDialogBuilder = AlertDialog.Builder(activity)
                    alertDialogBuilder.setTitle("Permission Required")
                        .setMessage(
                            "Contact Permission is denied. Please enable it in the app settings."
                        )
                        .setPositiveButton(
                            "Go to Settings"
                        ) { _, _ ->
                            goBack()
                            // The "package" URI opens this app's own details page, where the
                            // permission can be granted. goBack has already ended the current
                            // login at this point.
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            )
                            val uri = Uri.fromParts(
                                "package", activity.packageName, null
                            )
                            intent.data = uri
                            activity.startActivity(intent)
                        }
                        .setNegativeButton("Cancel") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            goBack()
                        }
                        .setOnCancelListener { dialogInterface ->
                            dialogInterface.dismiss()
                            goBack()
                        }
                    alertDialogBuilder.show()

                } else {
                    goBack()
                }
            }
        }
        // Obtained once here and reused by the result launcher.
        mAccountManager = AccountManager.get(activity)
        val filter = IntentFilter("np.com.worldlink.LOGIN_RESULT")
        // Only this app's broadcasts reach it; before Android 13 a receiver can't be kept to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }

    }

    /**
     * Below API 23 permissions are granted at install, so it goes straight to getAccounts. Any
     * exception is only printed. For example, calling login before init makes the lateinit
     * launcher throw, and that exception is swallowed here.
     */
    fun login() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestAccountManagerPermission()
            } else {
                getAccounts()
            }
        } catch (e: java.lang.Exception) {
            print(e)
        }

    }

    fun getCellNumber(): String {
        return try {
            // A null token throws at !!, and that case, an unparsable token and a missing
            // "cell_number" claim all return "".
            val jwt = JWT(mwClientToken!!)
            jwt.getClaim("cell_number").asString() ?: ""
        } catch (e: Exception) {
            ""
        }


    }

    /**
     * The order is granted, then rationale, then a direct request. In the rationale case the
     * explanation dialog's Ok button runs the same permission request.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun requestAccountManagerPermission() {
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            getAccounts()
        } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            showPermissionRequestExplanation(
                activity, "READ CONTACT",
                "REQUEST"
            ) { requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS) }
        } else {
            requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * When the companion app is installed, the chooser opens. Otherwise the QR/SMS menu opens if
     * either option is enabled. If neither is, an error broadcast with is_app_installed false
     * makes the receiver show the install dialog and report "Login Failed". Below API 23 the inner
     * check makes this method do nothing.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isAppInstalled("np.com.worldlink.worldlinkapp")) {
                // The chooser only lists accounts whose type is the companion package name, and
                // its result comes back to resultLauncher's callback.
                val intent: Intent = AccountManager.newChooseAccountIntent(
                    null, null,
                    arrayOf("np.com.worldlink.worldlinkapp"), null, null, null, null
                )
                resultLauncher.launch(intent)
            } else {
                if (enableQRLogin || enableSMSLogin) {
                    activity.startActivity(
                        Intent(
                            activity,
                            SecondaryLoginMenu::class.java
                        ).apply {
                            putExtra("is_qr_enabled", enableQRLogin)
                            putExtra("is_sms_enabled", enableSMSLogin)
                            putExtra("appid", appId)
                            putExtra("client_identifier", clientIdentifier)
                        })
                } else {
                    activity.sendBroadcast(
                        Intent("np.com.worldlink.LOGIN_RESULT")
                            .apply {
                                putExtra("is_error", true)
                                putExtra("is_app_installed", false)
                            }
                    )
                }

            }
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException when the package cannot be found, and that is
     * read as not installed.
     */
    private fun isAppInstalled(packagename: String): Boolean {
        val packageManager: PackageManager = activity.packageManager
        return try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }


    private fun getExistingAccountAuthToken(account: Account, authTokenType: String) {

        val authToken = mAccountManager?.getUserData(account, "token")
        Log.e(
            "myWorldlink",
            "USER DATA " + authToken + " " + mAccountManager?.getUserData(account, "account_type")
        )
    }

    /**
     * Only the Ok button runs retry; the permission name goes into the title and message into the
     * body.
     */
    private fun showPermissionRequestExplanation(
        context: Context,
        permission: String,
        message: String,
        retry: (() -> Unit)? = null
    ) {
        val alertDialogBuilder = AlertDialog.Builder(context)

        alertDialogBuilder.setTitle(permission + " Required")
            .setMessage(message)
            .setPositiveButton("Ok") { _, _ ->
                if (retry != null)
                    retry.invoke()
            }
        alertDialogBuilder.show()
    }

    /**
     * The market: scheme needs a store app to handle it; without one, ActivityNotFoundException
     * falls back to the web page of the same listing.
     */
    private fun gotoPlaystore() {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "np.com.worldlink.worldlinkapp")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://play.google.com/store/apps/details?id=" +
                                "np.com.worldlink.worldlinkapp"
                    )
                )
            )
        }
    }

    /**
     * Checks the extras in this order. A "from" of back_press gives onLoginError(null). Otherwise
     * is_error true gives onLoginError("Login Failed"), with an install dialog first when
     * is_app_installed is false. Anything else is a success carrying the "token" and "username"
     * extras. For example, UserSelectionActivity's choice broadcast has no is_error, so it lands
     * in the success branch.
     */
    private inner class LoginBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val isError = intent?.getBooleanExtra("is_error", false)
            // The default of true means an error broadcast without this extra skips the install
            // dialog.
            val isAppInstalled = intent?.getBooleanExtra("is_app_installed", true)
            val from = intent?.getStringExtra("from")

            if (from == "back_press") {
                callback?.onLoginError(null)
            } else {
                if (isError == true) {
                    if (!isAppInstalled!!) {
                        val dialog = AlertDialog.Builder(ctx!!).create()
                        dialog.setTitle(R.string.dialog_app_not_installed)
                        dialog.setMessage("Please install myWorldLink app")
                        dialog.setButton(
                            DialogInterface.BUTTON_POSITIVE, "Install"
                        ) { _, _ -> gotoPlaystore() }
                        dialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE, "Cancel"
                        ) { dialogInterface, _ -> dialogInterface.dismiss() }
                        dialog.show()
                    }
                    callback?.onLoginError("Login Failed")
                } else {
                    callback?.onLoginSuccess(
                        intent?.getStringExtra("token"),
                        intent?.getStringExtra("username")
                    )
                }


            }
        }
    }

    /**
     * Undoes init's registerReceiver; unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    fun deinit() {
        activity.unregisterReceiver(receiver)
    }

}
