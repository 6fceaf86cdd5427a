/*
 * Walks the secondary login screens (SMS code and QR scan) under Robolectric against a local
 * SignInServer that knows app "app-1" and two users. next() builds each screen from the intent the
 * previous one started, so a test follows the same chain the app does: menu, code request, code
 * check or QR scanner, then the user list. The final outcome is read from the SsoHostActivity
 * built per test, which records "success <username> <token length>" or "error <message>".
 * waitUntil is used wherever a server reply or a started activity comes from another thread.
 * Failures are checked through the latest toast text and dialog state.
 */
package np.com.geniussystems.wlinklogin.lib

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.budiyev.android.codescanner.CodeScannerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mukesh.OtpView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.SignInServer
import testsupport.SsoHostActivity
import testsupport.waitUntil

@RunWith(RobolectricTestRunner::class)
class SecondaryLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Users are (full name, username) pairs. office02 has an empty full name, which the empty-name
     * test relies on.
     */
    private val server = SignInServer("app-1", emptyMap(), listOf("Ram Shrestha" to "ram01", "" to "office02")).also { it.start() }
    /**
     * Built so that a SingleSignOn is set up to receive the chosen user. Its results are the
     * tests' final check.
     */
    private val host = Robolectric.buildActivity(SsoHostActivity::class.java).setup().get()

    @After
    fun tearDown() = server.shutdown()

    private fun menu(sms: Boolean, qr: Boolean): SecondaryLoginMenu =
        Robolectric.buildActivity(SecondaryLoginMenu::class.java, Intent(app, SecondaryLoginMenu::class.java)
            .putExtra("is_sms_enabled", sms).putExtra("is_qr_enabled", qr)
            .putExtra("appid", "app-1").putExtra("client_identifier", "client-1")).setup().get()

    /**
     * Waits because the next screen may only start after a network reply. The class-name check
     * makes a wrong screen fail clearly, and nextStartedActivity consumes the intent.
     */
    private inline fun <reified T : Activity> next(from: Activity): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * A ten-digit number goes on to verification. "98012" is refused before any request is made.
     */
    private fun requestCode(number: String): OTPRequestActivity {
        val request = next<OTPRequestActivity>(menu(sms = true, qr = false).apply { findViewById<View>(R.id.btn_sms_login).performClick() })
        request.findViewById<EditText>(R.id.et_phone_number).setText(number)
        request.findViewById<Button>(R.id.btn_request).performClick()
        return request
    }

    /**
     * Measuring and laying out the list makes its rows exist as children. Without this, getChildAt
     * would return null.
     */
    private fun pickUser(list: UserSelectionActivity, position: Int) {
        val rows = list.findViewById<RecyclerView>(R.id.user_selection_list)
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        rows.getChildAt(position).performClick()
    }

    @Test
    fun smsLoginFromTheMenuToTheChosenUser() {
        val verify = next<OTPVerificationActivity>(requestCode("9801234567"))
        // The number typed on the request screen is passed on as cell_number.
        assertEquals("9801234567", verify.intent.getStringExtra("cell_number"))
        // Typing the full code the server sent, with no button press, moves on to the user list.
        verify.findViewById<OtpView>(R.id.otp_view).setText(server.codeSentTo("9801234567"))
        val list = next<UserSelectionActivity>(verify)
        pickUser(list, 0)
        waitUntil { host.results.isNotEmpty() }
        // The token length reported to the host must equal that of the token handed to the list,
        // so the token travels unchanged.
        assertEquals("success ram01 ${list.intent.getStringExtra("token")!!.length}", host.results[0])
    }

    @Test
    fun failedPinChecksAreShownAndTheDialogGoes() {
        val otp = next<OTPVerificationActivity>(requestCode("9801234567")).findViewById<OtpView>(R.id.otp_view)
        // `outage` sets the server's next reply. A 502 with an HTML body is shown as "502 : Login
        // failed".
        server.outage = MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")
        otp.setText("111111")
        waitUntil { ShadowToast.getTextOfLatestToast() == "502 : Login failed" }
        // Here the code comes from the JSON body, not from the HTTP status, giving "409 : Login
        // failed".
        server.outage = MockResponse().setBody("""{"error":true,"code":409}""")
        otp.setText("222222")
        waitUntil { ShadowToast.getTextOfLatestToast() == "409 : Login failed" }
        // A dropped connection has to produce some other toast. After these three failures the
        // latest dialog must be closed.
        server.outage = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        otp.setText("333333")
        waitUntil { ShadowToast.getTextOfLatestToast() != "409 : Login failed" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun shortNumberIsRefusedBeforeAnyRequest() {
        requestCode("98012")
        // Checked without waiting, so the refusal has to be shown synchronously on the click.
        assertEquals("Please, Enter valid mobile number.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedCodesAreShownAsCodeAndMessageInBothShapes() {
        val verify = next<OTPVerificationActivity>(requestCode("9801234567"))
        // A wrong code is refused by the server with 401, shown as "code : message".
        verify.findViewById<OtpView>(R.id.otp_view).setText("000000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "401 : Invalid code" }

        // A number that was never sent a code, checked with an explicit click on validate_button,
        // gives the server's 422 text.
        val unsent = Robolectric.buildActivity(OTPVerificationActivity::class.java, Intent(app, OTPVerificationActivity::class.java)
            .putExtra("cell_number", "9800000000").putExtra("appid", "app-1")).setup().get()
        unsent.findViewById<OtpView>(R.id.otp_view).setText("123456")
        unsent.findViewById<Button>(R.id.validate_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "422 : No code was sent to 9800000000" }
    }

    @Test
    fun userWithAnEmptyClientNameShowsOnlyTheUsername() {
        // Built directly from a token, so only the list's behaviour is tested. Row 0 shows its
        // full name; row 1, office02, hides the empty one.
        val list = Robolectric.buildActivity(UserSelectionActivity::class.java, Intent(app, UserSelectionActivity::class.java)
            .putExtra("token", server.userToken(""))).setup().get()
        pickUser(list, 1)
        val rows = list.findViewById<RecyclerView>(R.id.user_selection_list)
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.tvFullName).visibility)
        assertEquals("office02", rows.getChildAt(1).findViewById<TextView>(R.id.tvUserName).text)
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.tvFullName).visibility)
        waitUntil { host.results.isNotEmpty() }
        assertTrue(host.results[0].startsWith("success office02"))
    }

    @Test
    fun chosenUserGoesToThisAppAloneAndOnceEvenAfterARotation() {
        // recreate() puts the list through a rotation before the pick. Destroying it afterwards
        // must not cause a second result.
        val list = Robolectric.buildActivity(UserSelectionActivity::class.java, Intent(app, UserSelectionActivity::class.java)
            .putExtra("token", server.userToken(""))).setup().recreate()
        pickUser(list.get(), 0)
        list.pause().stop().destroy()
        waitUntil { host.results.isNotEmpty() }
        assertEquals(1, host.results.size)
        assertTrue(host.results[0].startsWith("success ram01"))
        // Exactly one broadcast carries the token, and it is limited to the app's own package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single { it.hasExtra("token") }.`package`)
    }

    private fun scan(text: String): BarCodeScannerActivity {
        // Granting the camera permission first lets the scanner start without a rationale dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = next<BarCodeScannerActivity>(menu(sms = false, qr = true).apply { findViewById<View>(R.id.btn_qr_login).performClick() })
        assertEquals("client-1", scanner.intent.getStringExtra("client_identifier"))
        val view = scanner.findViewById<CodeScannerView>(R.id.scanner_view)
        // An all-white frame (-1 is opaque white in ARGB) holds no code, so scanning carries on.
        view.onFrame(200, 200, IntArray(200 * 200) { -1 })
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Pixel index it maps to x = it % 200 and y = it / 200, row by row; for example, 205 gives
        // x 5, y 1. Set modules are painted black.
        view.onFrame(200, 200, IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 })
        return scanner
    }

    @Test
    fun qrCodeOfAValidTokenLeadsToTheUserList() {
        val scanner = scan(server.issueQrToken())
        val list = next<UserSelectionActivity>(scanner)
        // A valid token closes the scanner as the list opens.
        assertTrue(scanner.isFinishing)
        pickUser(list, 0)
        waitUntil { host.results.isNotEmpty() }
        assertTrue(host.results[0].startsWith("success ram01"))
    }

    @Test
    fun refusedCameraIsExplainedAndAskedForAgain() {
        // With the rationale flag set, an explanation dialog comes first. Its positive button asks
        // for the camera again once the looper runs.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val scanner = next<BarCodeScannerActivity>(menu(sms = false, qr = true).apply { findViewById<View>(R.id.btn_qr_login).performClick() })
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun refusedQrTokenIsALoginError() {
        // A token the server refuses ends the login with "error Login Failed" and closes the
        // scanner.
        val scanner = scan("forged-token")
        waitUntil { host.results.isNotEmpty() }
        assertEquals(listOf("error Login Failed"), host.results)
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun menuShowsTheOptionsThatItsFlagsAllow() {
        val both = menu(sms = true, qr = true)
        // With both options on, the "choose an option" text shows, and the QR info dialog is
        // closed by its own close icon.
        assertEquals(View.VISIBLE, both.findViewById<View>(R.id.tv_choose_option).visibility)
        both.findViewById<View>(R.id.btn_qr_login_info).performClick()
        val info = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(info.isShowing)
        info.findViewById<View>(R.id.btn_close_icon).performClick()
        assertFalse(info.isShowing)

        val smsOnly = menu(sms = true, qr = false)
        // With only SMS on, the QR button, its info button and the choose text are all GONE.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            listOf(R.id.btn_sms_login, R.id.btn_qr_login, R.id.btn_qr_login_info, R.id.tv_choose_option)
                .map { smsOnly.findViewById<View>(it).visibility })

        // With the default network inactive, the QR button shows the "No Intenet" toast, spelled
        // exactly as the app spells it.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        val offline = menu(sms = false, qr = true)
        offline.findViewById<View>(R.id.btn_qr_login).performClick()
        assertEquals("No Intenet", ShadowToast.getTextOfLatestToast())
    }
}
