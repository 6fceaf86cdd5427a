package np.com.geniussystems.wlinklogin.lib.helper

import android.app.ProgressDialog
import android.content.Context

/**
 * One progress dialog at a time: showing a new one dismisses the last.
 */
class SingletonDilaog private constructor() {
    private var dialog: ProgressDialog? = null

    fun show(context: Context, message: String) {
        dismiss()
        dialog = ProgressDialog.show(context, null, message, true)
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    companion object {
        private val instance = SingletonDilaog()

        fun getInstance(): SingletonDilaog = instance
    }
}
