/*
 * Reports which username was picked from the user list.
 */
package np.com.geniussystems.wlinklogin.lib.adapter

interface OnClickListener {
    fun onUserClick(username: String)
}
