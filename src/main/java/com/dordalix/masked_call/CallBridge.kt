package com.dordalix.masked_call

import android.content.Context

/**
 * Routes call controls either to the LiveKit engine or to the native
 * SIP engine.
 */
object CallBridge {
  /**
   * True while a LiveKit call is live or pending, or when LiveKit is
   * configured.
   */
  fun usingSfu(context: Context): Boolean =
    LiveKitEngine.inCall || LiveKitEngine.pending || LiveKitEngine.configured(context)

  /**
   * usingSfu is true whenever LiveKit is configured, even with no call, so controls go to LiveKit.
   */
  fun answer(context: Context) {
    if (usingSfu(context)) LiveKitEngine.answer(context) else NativeSipEngine.answer()
  }

  fun mute(context: Context, muted: Boolean) {
    if (usingSfu(context)) LiveKitEngine.mute(muted) else NativeSipEngine.mute(muted)
  }

  fun setVideo(context: Context, on: Boolean): Boolean =
    if (usingSfu(context)) LiveKitEngine.setVideo(on) else NativeSipEngine.setVideo(on)

  fun switchCamera(context: Context) {
    if (usingSfu(context)) LiveKitEngine.switchCamera() else NativeSipEngine.switchCamera()
  }

  /**
   * Tears down whichever call plane is live. For SIP, sendBye chooses
   * between a full hangup and only dropping the media.
   */
  fun hangup(sendBye: Boolean) {
    // Unlike usingSfu, this ignores configuration. An idle but configured LiveKit setup still
    // takes the SIP path.
    if (LiveKitEngine.inCall || LiveKitEngine.pending) {
      LiveKitEngine.leave()
    } else if (sendBye) {
      NativeSipEngine.hangup()
    } else {
      NativeSipEngine.dropMedia()
    }
  }
}
