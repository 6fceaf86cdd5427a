// Stand-in for the Flutter engine's MethodCall (the engine is the host and is not served here).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
