// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is the host and is not
// served here): the host's activity, and the results that the host hands to the plugins.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.remove(listener)
    }

    /** Called by the host activity's onActivityResult, as the engine does. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
