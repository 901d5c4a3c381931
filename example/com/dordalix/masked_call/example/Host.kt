package com.dordalix.masked_call.example

import android.app.Application
import android.os.Looper
import com.dordalix.masked_call.CallActivity
import com.dordalix.masked_call.MaskedCallPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Plays the Flutter host and the Android system under Robolectric: attaches the plug-in through
 * the Flutter stand-in, calls its methods as Dart does, hears its events, opens the screens it starts.
 */
open class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val messenger = BinaryMessenger()
  val events = CopyOnWriteArrayList<Pair<String, Map<*, *>>>()
  val screens = mutableListOf<ActivityController<CallActivity>>()

  init {
    // Frames come only as the clock advances, so the screen's endless pulse animations can't spin idle().
    ShadowChoreographer.setPaused(true)
    MaskedCallPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
    messenger.listen(MaskedCallPlugin.EVENT_CHANNEL, object : EventChannel.EventSink {
      override fun success(event: Any?) {
        val e = event as Map<*, *>
        events += e["event"] as String to e["data"] as Map<*, *>
        onEvent(e["event"] as String, e["data"] as Map<*, *>)
      }
    })
  }

  open fun onEvent(name: String, data: Map<*, *>) {}

  /** Calls [method] as Dart does and returns its answer. */
  fun call(method: String, args: Any? = null): Any? {
    var answer: Any? = null
    messenger.invokeMethod(MaskedCallPlugin.METHOD_CHANNEL, method, args, object : MethodChannel.Result {
      override fun success(result: Any?) { answer = result }
      override fun notImplemented() { answer = NOT_IMPLEMENTED }
    })
    return answer
  }

  /** Runs the main looper in step with real time until [done] holds. */
  fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
    val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
      check(System.nanoTime() < until) { "timed out waiting for $what; events: ${events.map { it.first }}" }
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
    }
  }

  fun event(name: String, seconds: Long = 20): Map<*, *> {
    waitFor(name, seconds) { events.any { it.first == name } }
    return events.first { it.first == name }.second
  }

  /** Opens the call screen that the plug-in asked Android to start. */
  fun screen(): CallActivity {
    val intent = shadowOf(app).nextStartedActivity ?: error("no call screen was started")
    return Robolectric.buildActivity(CallActivity::class.java, intent).setup().also { screens += it }.get()
  }

  companion object {
    const val NOT_IMPLEMENTED = "not implemented"
    val root: File = File(System.getProperty("user.dir")).let { if (File(it, "stubs").isDirectory) it else it.parentFile }

    /** stubs/settings.properties, each value overridden by an environment variable of its name. */
    val settings: Map<String, String> = Properties().run {
      File(root, "stubs/settings.properties").reader().use { load(it) }
      stringPropertyNames().associateWith { System.getenv(it) ?: getProperty(it) }
    }
    val apiBase = "http://${settings["SIP_HOST"]}:${settings["BACKEND_PORT"]}"

    /** The call settings Dart saves, pointing at the local servers. */
    fun auth(extra: Map<String, Any?> = emptyMap()): Map<String, Any?> = mapOf(
      "apiBase" to apiBase, "bearer" to settings["BACKEND_TOKEN"], "userId" to "7", "userType" to "customer",
      "extension" to settings["APP_USER"], "password" to settings["APP_PASS"],
      "wsUrl" to "ws://${settings["SIP_HOST"]}:${settings["SIP_WS_PORT"]}", "realm" to settings["SIP_REALM"],
      "displayName" to "Customer", "iceServers" to listOf(mapOf("urls" to "stun:${settings["SIP_HOST"]}:3478")),
    ) + extra
  }
}
