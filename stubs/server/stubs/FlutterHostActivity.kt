// Stand-in for the Flutter engine's host activity (the engine is not served here): hands the
// results of activities that plugins started to the plugins, as the engine's activity does.
package stubs

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterHostActivity : FragmentActivity() {
    val binding by lazy { ActivityPluginBinding(this) }

    @Deprecated("The engine still hands results on through this")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        binding.onActivityResult(requestCode, resultCode, data)
    }
}
