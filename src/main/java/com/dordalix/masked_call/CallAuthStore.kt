/*
 * Persists call credentials and server settings in a private SharedPreferences file and reads them
 * back as maps for the call engines and HTTP requests. save writes only the keys that are present
 * and non-null, so absent keys keep earlier values, and clear wipes everything. load returns null
 * unless extension, wsUrl and bearer are all non-empty, and otherwise a full map with empty
 * strings or fixed defaults for the other keys. ICE servers come from a stored JSON list when
 * there is one, and otherwise are built from the STUN and TURN settings.
 */
package com.dordalix.masked_call

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the auth/SIP context for the native call engines in its own
 * prefs file.
 */
object CallAuthStore {
  /**
   * Changing this name leaves data saved under the old name unread.
   */
  private const val PREFS = "masked_call_auth_v1"

  /**
   * Values are stored through toString, so numbers or booleans come back as strings. A key mapped
   * to null is skipped, not erased, and apply writes asynchronously.
   */
  fun save(context: Context, data: Map<String, Any?>) {
    val ed = prefs(context).edit()
    listOf(
      "apiBase", "bearer", "userId", "userType", "app", "fcmToken",
      "extension", "password", "wsUrl", "realm", "stunUrl", "turnUrl",
      "turnUser", "turnPass", "displayName", "livekitUrl",
    ).forEach { key ->
      data[key]?.let { ed.putString(key, it.toString()) }
    }
    // ICE servers are stored as a JSON array of maps of strings or string
    // lists; non-map entries are skipped.
    val ice = data["iceServers"] as? List<*>
    // A supplied list replaces the stored one wholesale. Null map values are stored as "", and a
    // list value, such as several urls, as a JSON array.
    if (ice != null) {
      // Example: [{urls: [a, b], username: null}] is stored as [{"urls":["a","b"],"username":""}].
      // An empty list stores "[]", and load then returns no ICE servers rather than building them
      // from STUN/TURN.
      val arr = JSONArray()
      ice.forEach { m ->
        if (m is Map<*, *>) {
          val o = JSONObject()
          m.forEach { (k, v) -> o.put(k.toString(), if (v is List<*>) JSONArray(v) else v?.toString() ?: "") }
          arr.put(o)
        }
      }
      ed.putString("iceServers", arr.toString())
    }
    ed.apply()
  }

  fun load(context: Context): Map<String, Any?>? {
    val p = prefs(context)
    val extension = p.getString("extension", "") ?: ""
    val wsUrl = p.getString("wsUrl", "") ?: ""
    val bearer = p.getString("bearer", "") ?: ""
    // Without all three of these the engines get nothing, whatever else is stored.
    if (extension.isEmpty() || wsUrl.isEmpty() || bearer.isEmpty()) return null
    return mapOf(
      "apiBase" to (p.getString("apiBase", "") ?: ""),
      "bearer" to bearer,
      "userId" to (p.getString("userId", "") ?: ""),
      "userType" to (p.getString("userType", "") ?: ""),
      "app" to (p.getString("app", "") ?: ""),
      "fcmToken" to (p.getString("fcmToken", "") ?: ""),
      "extension" to extension,
      "password" to (p.getString("password", "") ?: ""),
      "wsUrl" to wsUrl,
      "realm" to (p.getString("realm", "sip.example") ?: "sip.example"),
      "stunUrl" to (p.getString("stunUrl", "") ?: ""),
      "turnUrl" to (p.getString("turnUrl", "") ?: ""),
      "turnUser" to (p.getString("turnUser", "") ?: ""),
      "turnPass" to (p.getString("turnPass", "") ?: ""),
      "displayName" to (p.getString("displayName", "Contoso") ?: "Contoso"),
      "livekitUrl" to (p.getString("livekitUrl", "") ?: ""),
      "iceServers" to iceServers(p),
    )
  }

  /** SIP leg credentials; the same map as load(). */
  fun sipArgs(context: Context): Map<String, Any?>? = load(context)

  /** Stored LiveKit server URL, trimmed. */
  fun livekitUrl(context: Context): String =
    prefs(context).getString("livekitUrl", "")?.trim().orEmpty()

  /**
   * Missing values become empty strings, and X-FCM-Token is sent only when a token is stored.
   */
  fun headers(context: Context): Map<String, String> {
    val p = prefs(context)
    val fcm = p.getString("fcmToken", "") ?: ""
    return buildMap {
      put("Authorization", "Bearer ${p.getString("bearer", "")}")
      put("X-User-Id", p.getString("userId", "") ?: "")
      put("X-User-Type", p.getString("userType", "") ?: "")
      put("X-App", p.getString("app", "") ?: "")
      put("Content-Type", "application/json")
      if (fcm.isNotEmpty()) put("X-FCM-Token", fcm)
    }
  }

  /**
   * Trailing slashes are removed so callers can append paths starting with "/": "host/api//"
   * becomes "host/api".
   */
  fun apiBase(context: Context): String =
    (prefs(context).getString("apiBase", "") ?: "").trimEnd('/')

  fun clear(context: Context) {
    prefs(context).edit().clear().apply()
  }

  // Stored JSON list of {urls, username?, credential?}; when absent, the
  // list is built from the STUN/TURN settings.
  private fun iceServers(p: SharedPreferences): List<Map<String, Any>> {
    val json = p.getString("iceServers", "") ?: ""
    if (json.isNotEmpty()) {
      return try {
        // Each key becomes a list of strings if its value is a JSON array, otherwise a string:
        // {"urls":["a","b"],"username":"u"} gives urls=[a, b] and username=u.
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
          val o = arr.getJSONObject(i)
          buildMap<String, Any> {
            o.keys().forEach { k ->
              put(k, o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: o.optString(k))
            }
          }
        }
      } catch (_: Exception) {
        emptyList()
      }
    }
    // The fallback always begins with a fixed STUN entry, and stunUrl is added only if it is
    // non-empty and differs from it.
    val servers = mutableListOf<Map<String, Any>>(
      mapOf("urls" to "stun:stun.l.google.com:19302"),
    )
    val stun = p.getString("stunUrl", "") ?: ""
    if (stun.isNotEmpty() && stun != "stun:stun.l.google.com:19302") {
      servers.add(mapOf("urls" to stun))
    }
    // Trace: "turns:h:5349?transport=tcp" loses the query, then the scheme, leaving "h:5349", so
    // host is "h" and port is "5349". Without a colon the port is 3478. The output scheme is
    // always "turn:".
    val turn = (p.getString("turnUrl", "") ?: "").replace(Regex("\\?.*$"), "")
    if (turn.isNotEmpty()) {
      val m = turn.replace(Regex("^turns?:"), "")
      val host = m.split(":").first()
      val port = if (m.contains(":")) m.split(":").last() else "3478"
      val user = p.getString("turnUser", "") ?: ""
      val pass = p.getString("turnPass", "") ?: ""
      val udp = mutableMapOf<String, String>("urls" to "turn:$host:$port")
      if (user.isNotEmpty()) udp["username"] = user
      if (pass.isNotEmpty()) udp["credential"] = pass
      servers.add(udp)
      // A copy, so the TCP entry keeps the same credentials while changing urls leaves the UDP map
      // unchanged.
      val tcp = udp.toMutableMap()
      tcp["urls"] = "turn:$host:$port?transport=tcp"
      servers.add(tcp)
    }
    return servers
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
