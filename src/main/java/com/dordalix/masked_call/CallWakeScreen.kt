/*
 * Lights the screen for an incoming call: turnOn takes a timed full wake lock that wakes the
 * device and asks the current CallActivity to turn the screen on, while flagsForIncoming sets
 * window flags to show over the lock screen.
 */
package com.dordalix.masked_call

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.view.Window
import android.view.WindowManager

// Wakes the screen for an incoming call alert: a short full wake lock plus
// turn-screen-on on the call activity.

object CallWakeScreen {
  fun turnOn(context: Context) {
    val app = context.applicationContext
    // Returns quietly without the power service, skipping the activity step too.
    val power = app.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    try {
      @Suppress("DEPRECATION")
      val wake = power.newWakeLock(
        PowerManager.FULL_WAKE_LOCK or
          PowerManager.ACQUIRE_CAUSES_WAKEUP or
          PowerManager.ON_AFTER_RELEASE,
        "dordalix:incoming",
      )
      // Reference counting is off, so repeated calls do not stack holds; the 8-second timeout
      // releases it.
      wake.setReferenceCounted(false)
      wake.acquire(8_000)
    } catch (_: Exception) {
    }
    // setTurnScreenOn exists from API 27; on older versions only the wake lock acts here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      try {
        CallActivity.instance?.setTurnScreenOn(true)
      } catch (_: Exception) {
      }
    }
  }

  fun flagsForIncoming(window: Window) {
    @Suppress("DEPRECATION")
    window.addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )
  }
}
