/*
 * Drives MaskedCallPlugin through the host's call method, pushes and notification actions, and
 * checks the events it emits and the CallStore phase that follows. The tests cover saving and
 * clearing call settings and peer-state pushes mapped to events. They also cover a dial screen
 * updated from updateUi, and the Decline, Open call and End call actions of the incoming and
 * ongoing notifications.
 */
package com.dordalix.masked_call

import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 7, 9 and 10: configuring the plug-in, peer pushes, the notification's actions, screen updates from Dart. */
@RunWith(RobolectricTestRunner::class)
class PluginTest : HostTest() {
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * Fails unless exactly one notification is posted; returns the PendingIntent of its first action
   * with that title.
   */
  private fun action(title: String) =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
      .actions.first { it.title == title }.actionIntent

  @Test
  fun savesAndClearsTheCallSettingsAndDeliversEvents() {
    call("saveAuth", auth())
    assertEquals(settings["APP_USER"], CallAuthStore.load(app)!!["extension"])
    MaskedCallPlugin.emit("sip.test", mapOf("n" to 1))
    assertEquals(mapOf("n" to 1), event("sip.test"))
    call("clearAuth")
    assertNull(CallAuthStore.load(app))
    // answer called through the plug-in's method handler returns NOT_IMPLEMENTED.
    assertEquals(NOT_IMPLEMENTED, call("answer"))
  }

  @Test
  fun peerPushesReachDartAndEndTheCall() {
    CallStore.putAll(mapOf("phase" to "active"))
    // Each push type becomes an event: muted gives sip.peer_mute, video_on gives sip.remote_video,
    // and ended both emits sip.ended and ends the call.
    push("type" to "sip_call_muted")
    assertEquals(mapOf("muted" to true), event("sip.peer_mute"))
    push("type" to "sip_call_video_on")
    assertEquals(mapOf("on" to true), event("sip.remote_video"))
    push("type" to "sip_call_ended")
    event("sip.ended")
    assertEquals("ended", CallStore.phase)
  }

  @Test
  fun dartUpdatesTheCallScreen() {
    call("dial", mapOf("dest" to "sip:p102@voicelink.test", "name" to "Store"))
    val screen = screen()
    assertEquals("Calling…", screen.text(R.id.status))
    // No SIP settings were saved, so the dial fails at once with this reason while the screen
    // stays up for updateUi.
    assertEquals("no cached SIP credentials", event("sip.failed")["reason"])
    // 65 seconds shows as 01:05, and muted true relabels the mute button Unmute.
    call("updateUi", mapOf("phase" to "active", "name" to "Bob", "muted" to true, "seconds" to 65))
    idle()
    assertEquals("Bob", screen.text(R.id.name))
    assertEquals("01:05", screen.text(R.id.status))
    assertEquals("Unmute", screen.text(R.id.lbl_mute))
    assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.wrap_hangup).visibility)
  }

  @Test
  fun notificationActionsDeclineOpenAndEnd() {
    // A locked keyguard makes the incoming call start the call activity.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    CallStore.putAll(mapOf("name" to "Store", "id" to "1|p102"))
    CallSession.presentIncoming(app)
    assertNotNull(shadowOf(app).nextStartedActivity)
    val service = Robolectric.buildService(CallForegroundService::class.java).create().startCommand(0, 1).get()
    // The service goes foreground with the same notification object the notifier posted.
    assertSame(CallNotifier.posted, shadowOf(service).lastForegroundNotification)
    action("Decline").send()
    idle()
    assertEquals("decline", events.last().first)
    assertEquals("ended", CallStore.phase)
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

    // Waits out the one-second guard after an end, so the End call below is not ignored as a
    // repeat.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    CallStore.putAll(mapOf("name" to "Store", "phase" to "active"))
    CallNotifier.showOngoing(app, "On a call")
    action("Open call").send()
    idle()
    assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    action("End call").send()
    idle()
    assertEquals("hangup", events.last().first)
    assertEquals("ended", CallStore.phase)
  }
}
