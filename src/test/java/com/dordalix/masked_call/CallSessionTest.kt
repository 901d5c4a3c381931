/*
 * Exercises CallSession's timers and the notifications it posts, on Robolectric's paused main
 * looper, so each delay runs only when the test advances time. One test follows the ICE watch from
 * markConnecting through its warning and timeout to markLive. One shows that end ignores repeat
 * calls until about a second has passed. The others check that the foreground service still goes
 * foreground after a cancel, and which incoming notification form is chosen.
 */
package com.dordalix.masked_call

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CallSession's ICE watch and end guard, and the incoming notification's paths. */
@RunWith(RobolectricTestRunner::class)
class CallSessionTest : HostTest() {
  /**
   * Main-looper shadow; idleFor runs every task that falls due within the given span.
   */
  private val looper get() = shadowOf(Looper.getMainLooper())
  /**
   * Fails unless exactly one notification is posted, so each check sees the current one.
   */
  private fun posted(): Notification =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

  @Test
  fun iceWatchWarnsThenTimesOutAndLiveMediaClearsIt() {
    CallStore.putAll(mapOf("name" to "Store"))
    CallSession.markConnecting(app)
    assertEquals("Connecting audio…", CallStore.statusText)
    // At 8 seconds the status turns to a warning; 7 more, 15 in all, reach the timeout, which also
    // emits sip.ice_timeout.
    looper.idleFor(8, TimeUnit.SECONDS)
    assertEquals("Still connecting audio…", CallStore.statusText)
    looper.idleFor(7, TimeUnit.SECONDS)
    assertEquals("Audio could not connect", CallStore.statusText)
    event("sip.ice_timeout")
    // markLive after the timeout still moves the phase to active, clears the video hint and emits
    // sip.media.
    CallSession.markLive(app)
    looper.idle()
    assertEquals("", CallStore.videoHint)
    assertEquals("active", CallStore.phase)
    event("sip.media")
  }

  @Test
  fun endIgnoresRepeatsUntilTheTeardownSettles() {
    CallStore.putAll(mapOf("phase" to "active"))
    CallSession.end(app, false)
    looper.idle()
    assertEquals("ended", CallStore.phase)
    // Putting the phase back to active shows whether a second end inside the guard window does
    // anything; it does not, and one second later a third end takes effect.
    CallStore.phase = "active"
    CallSession.end(app, false)
    looper.idle()
    assertEquals("active", CallStore.phase)
    looper.idleFor(1, TimeUnit.SECONDS)
    CallSession.end(app, false)
    looper.idle()
    assertEquals("ended", CallStore.phase)
  }

  @Test
  fun aServiceStartedAfterTheCallWasCancelledStillGoesForeground() {
    CallNotifier.showOngoing(app, "Connecting audio…")
    // The start request is taken before cancel so the service can be built from it after the call
    // is gone; it must still go foreground with NOTIF_ID and then stop itself.
    val start = shadowOf(app).nextStartedService
    CallNotifier.cancel(app)
    val service = Robolectric.buildService(CallForegroundService::class.java, start).create().startCommand(0, 1).get()
    assertEquals(CallNotifier.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    assertEquals(true, shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun incomingCallUsesCallStyleUnlessLockedOrAsleep() {
    CallStore.putAll(mapOf("name" to "Store", "id" to "1|p102"))
    CallSession.presentIncoming(app)
    // With the screen on and unlocked, the call uses CallStyle, with no full-screen intent and no
    // activity started.
    assertEquals(Notification.CallStyle::class.java.name, posted().extras.getString(Notification.EXTRA_TEMPLATE))
    assertNull(posted().fullScreenIntent)
    assertNull(shadowOf(app).nextStartedActivity)

    CallSession.end(app, false)
    looper.idleFor(1, TimeUnit.SECONDS)
    // After the previous call's teardown has settled, an asleep screen makes the second call post
    // a full-screen intent with Decline and Answer actions and start the call activity.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    CallStore.putAll(mapOf("name" to "Store", "id" to "2|p102"))
    CallSession.presentIncoming(app)
    assertNotNull(posted().fullScreenIntent)
    assertEquals(listOf("Decline", "Answer"), posted().actions.map { it.title })
    assertNotNull(shadowOf(app).nextStartedActivity)

    // The call screen is up: the row goes quiet on the ongoing channel.
    CallNotifier.showIncoming(app, fullScreen = true, activityShowing = true)
    assertNull(posted().fullScreenIntent)
    assertEquals("dordalix_ongoing_v1", posted().channelId)
  }
}
