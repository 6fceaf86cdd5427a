/*
 * Shows a list of UsersModel entries as RecyclerView rows inflated from rv_list_item, each with
 * the username and, unless it is empty, the full name. Tapping a row passes that row's username to
 * the supplied OnClickListener's onUserClick. The adapter keeps the caller's list object itself
 * rather than a copy, and reads it by position on every bind and count.
 */
package np.com.geniussystems.wlinklogin.lib.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import np.com.geniussystems.wlinklogin.lib.R
import np.com.geniussystems.wlinklogin.lib.UsersModel

class UserListAdapter(
    val list: ArrayList<UsersModel>,
    val onClickListener: OnClickListener
) :
    RecyclerView.Adapter<UserListAdapter.UserListViewHOlder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserListViewHOlder {
        return UserListViewHOlder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.rv_list_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: UserListViewHOlder, position: Int) {
        holder.userName?.apply {
            text = list[position].username
        }
        // Only an exactly empty fullName hides the row's full name.
        if (list[position].fullName == "") {
            holder.fullName?.visibility = View.GONE
        } else {
            // Visibility must be restored here because holders are recycled, and a row hidden for
            // an earlier empty name would otherwise stay hidden.
            holder.fullName?.visibility = View.VISIBLE
            holder.fullName?.apply {
                text = list[position].fullName
            }
        }
        // The click lambda captures the position given at bind time and looks up the username only
        // when the tap happens.
        holder.rootView?.setOnClickListener {
            onClickListener.onUserClick(list[position].username)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The views are looked up once per holder. If the layout lacks an id, that field is null and
     * the safe calls in onBindViewHolder skip it.
     */
    inner class UserListViewHOlder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userName: TextView? = itemView.findViewById(R.id.tvUserName)
        val fullName: TextView? = itemView.findViewById(R.id.tvFullName)
        val rootView: LinearLayout? = itemView.findViewById(R.id.root_layout)
    }
}
