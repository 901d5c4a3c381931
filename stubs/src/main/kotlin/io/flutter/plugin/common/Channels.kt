// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), which are not
// served here: the channels hand Dart's calls and the plug-in's events straight through, uncoded.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** The channels between the plug-in and its host; the host's side is [invokeMethod] and [listen]. */
open class BinaryMessenger {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    /** Calls [method] on [channel] as Dart would; an unknown channel answers not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Starts listening to [channel] as Dart's receiveBroadcastStream().listen would. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
