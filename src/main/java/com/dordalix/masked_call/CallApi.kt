package com.dordalix.masked_call

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the app's backend. Every call blocks, so callers run it off the main thread. Failures
 * are logged and come back as false/null, never as exceptions.
 */
object CallApi {
  private const val TAG = "MaskedCallApi"
  private val JSON = "application/json".toMediaType()
  private val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .callTimeout(15, TimeUnit.SECONDS)
    .build()

  data class LivekitJoin(val url: String, val token: String, val room: String)

  /** Tells the backend this extension is registered and can take calls. */
  fun postReady(context: Context) {
    send(context, "/api/v1/calls/ready", JSONObject().put("extension", ext(context)))
  }

  /** Polls the callee's readiness about once a second; false after 15 s or on any failure. */
  fun waitCalleeReady(context: Context, calleeId: String): Boolean {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
      val reply = send(context, "/api/v1/calls/ready/$calleeId", null) ?: return false
      if (reply.optBoolean("ready")) return true
      if (System.currentTimeMillis() >= deadline) return false
      try { Thread.sleep(1000) } catch (_: InterruptedException) { return false }
    }
  }

  /** The peer receives it as an FCM push with type "sip_call_<event>". */
  fun peerEvent(context: Context, event: String, peer: String) {
    send(context, "/api/v1/calls/peer-event", JSONObject()
      .put("event", event).put("peer", peer).put("extension", ext(context)))
  }

  /** Room join for [role] "caller" or "callee"; an empty room lets the backend pick it. */
  fun livekitToken(context: Context, room: String, peer: String, role: String): LivekitJoin? {
    val o = send(context, "/api/v1/calls/livekit-token", JSONObject()
      .put("room", room).put("peer", peer).put("role", role).put("extension", ext(context)))
      ?: return null
    val join = LivekitJoin(o.optString("url"), o.optString("token"), o.optString("room"))
    return join.takeIf { it.url.isNotEmpty() && it.token.isNotEmpty() && it.room.isNotEmpty() }
  }

  private fun ext(context: Context): String =
    CallAuthStore.load(context)?.get("extension")?.toString() ?: ""

  /** POSTs [body], or GETs when it is null; the JSON reply of a 2xx, else null. */
  private fun send(context: Context, path: String, body: JSONObject?): JSONObject? = try {
    val req = Request.Builder().url(CallAuthStore.apiBase(context) + path)
    CallAuthStore.headers(context).forEach { (k, v) -> req.header(k, v) }
    if (body != null) req.post(body.toString().toRequestBody(JSON))
    http.newCall(req.build()).execute().use { res ->
      val text = res.body?.string().orEmpty()
      if (res.isSuccessful) return@use JSONObject(text.ifBlank { "{}" })
      Log.w(TAG, "$path: HTTP ${res.code}")
      null
    }
  } catch (e: Exception) {
    Log.w(TAG, "$path failed", e)
    null
  }
}
