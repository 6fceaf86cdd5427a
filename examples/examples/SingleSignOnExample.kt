// Example: an app's login through the installed account app, against the stand-in sign-in
// service. Run: mvn test -Dtest=SingleSignOnExample
package examples

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer
import testsupport.SsoHostActivity
import testsupport.waitUntil

/**
 * Logs in through the account app: the device is set up so that the app appears installed and
 * signed in, the account chooser is answered, and the example prints what the app's callback
 * receives.
 */
@RunWith(RobolectricTestRunner::class)
class SingleSignOnExample {
    @Test
    fun run() {
        val server = SignInServer("app-1", mapOf("account-app-token" to "ram"), listOf("Ram Shrestha" to "ram01")).also { it.start() }
        // The device: the account app is installed and signed in, and contacts may be read.
        val app = RuntimeEnvironment.getApplication()
        val account = Account("ram", "np.com.worldlink.worldlinkapp")
        // The package name equals the account type, so the account app is found as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = account.type })
        shadowOf(AccountManager.get(app)).addAccount(account)
        // The token stored under "Full access" is the one the server's map links to the username
        // ram.
        AccountManager.get(app).setAuthToken(account, "Full access", "account-app-token")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        val host = Robolectric.buildActivity(SsoHostActivity::class.java).setup().get()
        host.sso.login()
        // login() opens the account chooser for a result, which the example answers in place of a
        // user.
        val chooser = shadowOf(host).nextStartedActivityForResult
        println("account chooser opened for ${chooser.intent.getStringArrayExtra("allowableAccountTypes")!!.toList()}")
        // The result carries the chosen account under the AccountManager keys authAccount and
        // accountType, as the chooser would return it.
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK,
            Intent().putExtra("authAccount", account.name).putExtra("accountType", account.type))
        waitUntil { host.results.isNotEmpty() }
        println("the app's callback got: ${host.results}")
        server.shutdown()
    }
}
