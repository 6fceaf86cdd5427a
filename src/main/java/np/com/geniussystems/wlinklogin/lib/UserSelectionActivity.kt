/*
 * Shows the users listed in a JWT passed as the "token" extra and sends the chosen one back as a
 * LOGIN_RESULT broadcast. onCreate decodes the "user_list" claim into UsersModel rows for
 * UserListAdapter. onUserClick broadcasts the token with the chosen username, marks the result as
 * sent and finishes. onDestroy sends a back_press broadcast only when no choice was sent and the
 * activity is not being recreated, and SingleSignOn's receiver turns that into onLoginError(null).
 */
package np.com.geniussystems.wlinklogin.lib

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.auth0.android.jwt.JWT
import kotlinx.coroutines.launch
import np.com.geniussystems.wlinklogin.lib.adapter.OnClickListener
import np.com.geniussystems.wlinklogin.lib.adapter.UserListAdapter
import np.com.geniussystems.wlinklogin.lib.model.User

class UserSelectionActivity : AppCompatActivity(), OnClickListener {
    private lateinit var listItems: ArrayList<UsersModel>
    private lateinit var listView: RecyclerView
    private var token: String? = null
    /**
     * Set only after the choice broadcast, so onDestroy does not add a second, conflicting
     * back_press result.
     */
    private var resultSent = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_selection)
        listItems = arrayListOf()
        listView = findViewById(R.id.user_selection_list)

        val userToken = intent.getStringExtra("token")

        // Without a token no adapter is set and the list stays empty, so leaving the screen is the
        // only way a result gets sent.
        if (userToken != null) {
            token = userToken
            val jwt = JWT(userToken)
            val users = jwt.getClaim("user_list").asList(User::class.java)
            // Each user becomes one row; a null clientName becomes an empty string.
            for (i in users.indices) {
                listItems.add(
                    UsersModel(
                        users[i].clientName ?: "",
                        users[i].machineName.toString()
                    )
                )
            }
            listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            listView.setHasFixedSize(true)
            listView.adapter = UserListAdapter(listItems, this)
        }

    }

    override fun onUserClick(username: String) {
        lifecycleScope.launch {
            // setPackage keeps the broadcast inside this app.
            val intent = Intent("np.com.worldlink.LOGIN_RESULT").setPackage(packageName)
            if (token != null) {
                intent.putExtra("is_success", true)
                intent.putExtra("token", token)
                intent.putExtra("username", username)
            } else {
                intent.putExtra("is_error", true)
            }
            sendBroadcast(intent)
            resultSent = true
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without a choice is a back press; a rotation or a sent choice is not.
        if (resultSent || isChangingConfigurations) return
        val intent = Intent("np.com.worldlink.LOGIN_RESULT")
        intent.putExtra("from", "back_press")
        sendBroadcast(intent)
        finish()
    }
}
