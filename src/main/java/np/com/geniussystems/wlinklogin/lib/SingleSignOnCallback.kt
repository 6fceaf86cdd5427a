package np.com.geniussystems.wlinklogin.lib

/**
 * What the app hears of a login started with SingleSignOn.login().
 */
interface SingleSignOnCallback {
    fun onLoginSuccess(token: String?, username: String?)
    fun onLoginError(message: String?)
}
