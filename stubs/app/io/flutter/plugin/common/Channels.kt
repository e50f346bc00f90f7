// Stand-in for Flutter's platform channels, which are not served here. The messenger keeps the
// handler that each channel sets under the channel's name and carries calls from the Dart side to
// it; results and events go back as objects, with no codec.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side calls a method; a channel without a handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    /** The Dart side starts listening on an event channel. */
    fun listen(channel: String, events: EventChannel.EventSink) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onListen(null, events)
    }

    /** The Dart side stops listening on an event channel. */
    fun cancel(channel: String) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onCancel(null)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler)
}
