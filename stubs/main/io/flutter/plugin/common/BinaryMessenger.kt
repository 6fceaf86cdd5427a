// Stand-in for the Flutter engine's BinaryMessenger (the engine is the host and is not served
// here): the host sends Dart's method calls to the handler of their channel, and keeps the calls
// that the plugin invokes back towards Dart.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The calls the plugin invoked, as Dart would receive them: (channel, call). */
    val received = ArrayList<Pair<String, MethodCall>>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call from Dart to the channel's handler; no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    open fun receive(channel: String, call: MethodCall) {
        received.add(channel to call)
    }
}
