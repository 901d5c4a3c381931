package com.dordalix.masked_call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the call notification's Decline, End call and Open call actions. */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      "com.dordalix.masked_call.DECLINE" -> end(context, "decline")
      "com.dordalix.masked_call.HANGUP" -> end(context, "hangup")
      "com.dordalix.masked_call.OPEN" -> CallSession.bringToFront(context, reason = "popup")
    }
  }

  // Same as the call screen's Decline and End buttons.
  private fun end(context: Context, event: String) {
    MaskedCallPlugin.emit(event, CallStore.snapshot())
    CallSession.end(context, true)
  }
}
