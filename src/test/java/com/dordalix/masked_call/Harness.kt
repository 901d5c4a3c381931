package com.dordalix.masked_call

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dordalix.masked_call.example.Host
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.robolectric.Shadows.shadowOf

/** The servers of stubs/, started once for the whole run the way the example's script starts them. */
object Servers {
  private val settings = Host.settings
  val backend: BackendServer by lazy {
    BackendServer.start(settings.getValue("BACKEND_PORT").toInt(), settings["BACKEND_TOKEN"],
      settings["LIVEKIT_URL"], settings.getValue("READY_TTL_SECONDS").toInt())
  }
  private val sip by lazy {
    check(script("sip/kamailio.sh", "start").waitFor() == 0) { "kamailio did not start" }
    Runtime.getRuntime().addShutdownHook(Thread { script("sip/kamailio.sh", "stop").waitFor() })
  }

  fun sip() = sip

  val phones = mutableListOf<Process>()

  /** The far-end phone: stubs/sip/sipp.sh with a scenario, running in the background. */
  fun phone(scenario: String, vararg args: String): Process = script("sip/sipp.sh", scenario, *args).also { phones += it }

  private fun script(vararg cmd: String): Process =
    ProcessBuilder(listOf("bash", File(Host.root, "stubs/${cmd[0]}").path) + cmd.drop(1)).inheritIO().start()

  /** A request to the backend as the far end's app makes it. */
  fun http(method: String, path: String, body: String? = null): String {
    backend
    val req = Request.Builder().url(Host.apiBase + path)
      .header("Authorization", "Bearer ${settings["BACKEND_TOKEN"]}")
      .method(method, body?.toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(req).execute().use { it.body!!.string() }
  }
}

/** A test that plays the host; afterwards the call and the settings are cleared as at logout. */
abstract class HostTest : Host() {
  /** An FCM data message, delivered as Play services delivers it. */
  fun push(vararg data: Pair<String, String>) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MaskedCallFcmReceiver::class.java)
    data.forEach { (k, v) -> intent.putExtra(k, v) }
    app.sendBroadcast(intent)
  }

  fun CallActivity.tap(id: Int) = findViewById<View>(id).performClick()

  fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  @After
  fun detach() {
    call("clearAuth")
    CallSession.end(app, false)
    val settled = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500)
    waitFor("teardown") { System.nanoTime() > settled }
    screens.forEach { runCatching { it.pause().stop().destroy() } }
    Servers.phones.forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy() }
    Servers.phones.clear()
    shadowOf(Looper.getMainLooper()).idle()
  }
}
