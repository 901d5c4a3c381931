/*
 * Turns a broadcast's extras into a string map and routes the message by its type value. The
 * incoming_sip_call type goes to CallWake.incoming, any other type starting with sip_call_ goes to
 * CallWake.peerPush, and all other types are ignored.
 */
package com.dordalix.masked_call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * Receives FCM data messages as broadcast extras and forwards call messages
 * to [CallWake].
 */
class MaskedCallFcmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val extras = intent.extras ?: return
    val data = extras.stringMap()
    val type = data["type"] ?: return
    Log.i(TAG, "fcm $type")
    when {
      type == "incoming_sip_call" -> CallWake.incoming(context, data)
      type.startsWith("sip_call_") -> CallWake.peerPush(context, data)
    }
  }

  private fun Bundle.stringMap(): Map<String, String> {
    val out = HashMap<String, String>()
    for (key in keySet()) {
      // Null values, blank strings and the literal text null are dropped, so a type like that ends
      // onReceive early.
      val raw = get(key) ?: continue
      val value = raw.toString().trim()
      if (value.isNotEmpty() && value != "null") out[key] = value
    }
    return out
  }

  companion object {
    private const val TAG = "MaskedCallFcm"
  }
}
