package np.com.geniussystems.wlinklogin.lib

/**
 * One row of the user list: the client's name, hidden when empty, and the username to log in with.
 */
data class UsersModel(val fullName: String, val username: String)
