/*
 * Connects Dart to the native call code. onAttachedToEngine points both channels at this instance;
 * onMethodCall routes saveAuth, clearAuth, dial and updateUi to CallAuthStore, CallStore,
 * CallSession, CallWake and CallActivity, then answers null, or notImplemented for any other
 * method. Events go the other way through the static emit, which writes to the sink that onListen
 * sets and onCancel or detaching clears. Because the sink lives in the companion, receivers and
 * services can emit without a plug-in instance. launch builds the call screen's intent from
 * CallStore's current extras.
 */
package com.dordalix.masked_call

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The plug-in the Flutter host registers: Dart's calls come in on the method channel, and every
 * call event goes out on the event channel.
 */
class MaskedCallPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var app: Context
  private var methods: MethodChannel? = null
  private var events: EventChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    app = binding.applicationContext
    val messenger: BinaryMessenger = binding.binaryMessenger
    methods = MethodChannel(messenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
    events = EventChannel(messenger, EVENT_CHANNEL).also { it.setStreamHandler(this) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methods?.setMethodCallHandler(null)
    events?.setStreamHandler(null)
    methods = null
    events = null
    sink = null
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    sink = events
  }

  override fun onCancel(arguments: Any?) {
    sink = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    @Suppress("UNCHECKED_CAST")
    val args = (call.arguments as? Map<String, Any?>).orEmpty()
    when (call.method) {
      "saveAuth" -> CallAuthStore.save(app, args)
      "clearAuth" -> {
        NativeSipEngine.stop()
        CallAuthStore.clear(app)
      }
      "dial" -> {
        // The right-hand map wins, so a dial is always marked outgoing and ringing, even if Dart
        // sent those keys.
        CallStore.putAll(args + mapOf("outgoing" to true, "phase" to CallStore.PHASE_RINGING))
        CallSession.bringToFront(app, reason = "popup")
        CallWake.dial(app, call.argument<String>("dest").orEmpty(), call.argument<String>("room").orEmpty())
      }
      "updateUi" -> {
        CallStore.applyUi(args)
        CallActivity.refresh()
      }
      else -> return result.notImplemented()
    }
    result.success(null)
  }

  companion object {
    const val METHOD_CHANNEL = "com.dordalix.masked_call/methods"
    const val EVENT_CHANNEL = "com.dordalix.masked_call/events"
    private val main = Handler(Looper.getMainLooper())
    /**
     * A second attached plug-in's onListen replaces the first one's sink.
     */
    @Volatile private var sink: EventChannel.EventSink? = null

    /** Sends [event] with [data] to Dart on the main thread; dropped while nobody listens. */
    fun emit(event: String, data: Map<String, Any?>) {
      // The sink is read when the posted block runs, not at emit time, so an event still queued
      // when onCancel runs is lost.
      main.post { sink?.success(mapOf("event" to event, "data" to data)) }
    }

    /** The explicit intent that opens the call screen in [phase] for the call in [CallStore]. */
    fun launch(context: Context, phase: String): Intent {
      val intent = Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      for (key in listOf(
        CallStore.EXTRA_NAME, CallStore.EXTRA_HANDLE, CallStore.EXTRA_AVATAR,
        CallStore.EXTRA_CALLER, CallStore.EXTRA_ORDER, CallStore.EXTRA_CONTEXT,
      )) {
        // A key absent from CallStore.extras is put as a null extra.
        intent.putExtra(key, CallStore.extras.getString(key))
      }
      return intent
        .putExtra(CallStore.EXTRA_PHASE, phase)
        .putExtra(CallStore.EXTRA_OUTGOING, CallStore.outgoing)
    }
  }
}
