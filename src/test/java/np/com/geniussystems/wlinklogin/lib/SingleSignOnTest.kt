/*
 * Tests how SingleSignOn.login() picks a route, driven through SsoHostActivity, which records each
 * callback as "success <username> <token length>" or "error <message>". If a package with the
 * account type is installed and READ_CONTACTS is granted, login starts an account chooser for that
 * type. The chosen account's auth token is then exchanged at the local SignInServer. Without that
 * app, login opens SecondaryLoginMenu when a QR or SMS flag is set, and otherwise shows a "not
 * installed" dialog with a login error. Without the contacts permission it asks for it first, and
 * refusing leads to a settings dialog.
 */
package np.com.geniussystems.wlinklogin.lib

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SignInServer
import testsupport.SsoHostActivity
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class SingleSignOnTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server accepts only "acct-token", for user ram, so "stale-token" is refused.
     */
    private val server = SignInServer("app-1", mapOf("acct-token" to "ram"), listOf("Ram Shrestha" to "ram01")).also { it.start() }
    /**
     * Used both as the installed package name and as the account type.
     */
    private val accountType = "np.com.worldlink.worldlinkapp"

    @After
    fun tearDown() = server.shutdown()

    private fun host(qr: Boolean = false, sms: Boolean = false): SsoHostActivity =
        Robolectric.buildActivity(SsoHostActivity::class.java,
            Intent(app, SsoHostActivity::class.java).putExtra("qr", qr).putExtra("sms", sms)).setup().get()

    /** The account app is installed and holds an account with the given token; contacts may be read. */
    private fun installAccountApp(token: String) {
        // Installing this package is what sends login to the account route rather than the
        // secondary menu.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = accountType })
        val account = Account("ram", accountType)
        shadowOf(AccountManager.get(app)).addAccount(account)
        AccountManager.get(app).setAuthToken(account, "Full access", token)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /** login(), then the account chooser answers with the account; returns once the callback was called. */
    private fun loginWithAccount(host: SsoHostActivity, name: String = "ram") {
        // Counting from the current size lets one host be used for several logins in a row.
        val before = host.results.size
        host.sso.login()
        val chooser = shadowOf(host).nextStartedActivityForResult
        // The chooser must offer exactly this one account type.
        assertEquals(accountType, chooser.intent.getStringArrayExtra("allowableAccountTypes")!!.single())
        // "authAccount" and "accountType" are the AccountManager keys for the chosen account's
        // name and type.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK,
            Intent().putExtra("authAccount", name).putExtra("accountType", accountType))
        waitUntil { host.results.size > before }
    }

    @Test
    fun accountAppLoginGivesTheWalletTokenAndUsername() {
        installAccountApp("acct-token")
        val host = host()
        loginWithAccount(host)
        // User ram and a 36-character token from the server.
        assertEquals(listOf("success ram 36"), host.results)
    }

    @Test
    fun refusedOrFailedAccountTokenCancelledChooserOrNoNetworkIsALoginError() {
        installAccountApp("stale-token")
        val host = host()
        loginWithAccount(host)
        loginWithAccount(host, "an account without a token")
        host.sso.login()
        val chooser = shadowOf(host).nextStartedActivityForResult
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        // A cancel comes back from the chooser with no network call, but is still awaited before
        // going on.
        waitUntil { host.results.size == 3 }
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        // Offline, login still ends in the callback, and the "No Intenet" toast is shown as well.
        loginWithAccount(host)
        assertEquals("No Intenet", ShadowToast.getTextOfLatestToast())
        assertEquals(List(4) { "error null" }, host.results)
    }

    @Test
    fun withoutTheAccountAppTheSecondaryMenuOpensWithTheFlags() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val host = host(qr = true)
        host.sso.login()
        val menu = shadowOf(host).nextStartedActivity
        assertEquals(SecondaryLoginMenu::class.java.name, menu.component!!.className)
        // The defaults are the opposite of the expected values, so a missing extra fails the
        // check.
        assertEquals(listOf(true, false), listOf(menu.getBooleanExtra("is_qr_enabled", false), menu.getBooleanExtra("is_sms_enabled", true)))
        assertEquals(listOf("app-1", "client-1"), listOf(menu.getStringExtra("appid"), menu.getStringExtra("client_identifier")))
    }

    @Test
    fun withoutTheAccountAppOrOtherLoginsTheNotInstalledDialogShows() {
        // With the permission granted, no account app and no flags, login fails and the
        // not-installed dialog stays up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val host = host()
        host.sso.login()
        waitUntil { host.results.isNotEmpty() }
        assertEquals(listOf("error Login Failed"), host.results)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.dialog_app_not_installed), shadowOf(dialog).title)
    }

    @Test
    fun refusedContactPermissionShowsTheSettingsDialogAndCancelIsALoginError() {
        val host = host()
        // Without READ_CONTACTS, login asks for it. The refusal is then fed back through
        // onRequestPermissionsResult with the same request code.
        host.sso.login()
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions.single())
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { host.results.isNotEmpty() }
        // all() accepts more than one error callback, as long as each is "error null".
        assertTrue(host.results.all { it == "error null" })
    }

    @Test
    fun cellNumberComesFromTheClientToken() {
        val host = host()
        // The cell number is read from the client token's claims.
        host.sso.mwClientToken = server.userToken("9801234567")
        assertEquals("9801234567", host.sso.getCellNumber())
        // A token with only two parts gives an empty string, not an exception.
        host.sso.mwClientToken = "not.a-token"
        assertEquals("", host.sso.getCellNumber())
    }
}
