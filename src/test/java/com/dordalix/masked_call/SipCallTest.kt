/*
 * Runs real SIP calls against a local SIP server, with a sipp process as the far-end phone and the
 * backend server answering HTTP requests. Before each test both servers are started and call
 * settings are saved. ring delivers an incoming-call push, waits for registration and starts a
 * caller scenario. dial marks the phone ready at the backend, starts a callee scenario and dials
 * it. Each test then checks the app's screen, events and notifications, reads the phone's message
 * log for the SIP requests or responses it got, and expects the phone process to exit 0.
 */
package com.dordalix.masked_call

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 6 against Kamailio, with sipp as the far-end phone and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SipCallTest : HostTest() {
  /**
   * The phone's SIP user, used as the push's caller extension, the dial target and the backend
   * key.
   */
  private val phoneUser = settings.getValue("PHONE_USER")
  /**
   * A getter, so each use reads the notifications posted at that moment.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  @Before
  fun up() {
    // Both are lazy, so only the first test starts the servers and later tests reuse them.
    Servers.sip()
    Servers.backend
    call("saveAuth", auth())
  }

  /** The phone calls the app once the push has brought its SIP up. */
  private fun ring(vararg phoneArgs: String): Process {
    // The push is what brings the app's SIP up, so the phone starts only after sip.registered;
    // ring returns once the INVITE has arrived.
    push("type" to "incoming_sip_call", "caller_extension" to phoneUser, "caller_name" to "Phone", "order_id" to "42")
    event("sip.registered")
    return Servers.phone("caller", *phoneArgs).also { event("sip.invite") }
  }

  /** The app dials the phone, whose app has told the backend it is ready. */
  private fun dial(vararg phoneArgs: String): Pair<Process, CallActivity> {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The phone's app tells the backend it is ready, and the callee scenario is running before the
    // INVITE is sent.
    Servers.http("POST", "/api/v1/calls/ready", """{"extension":"$phoneUser"}""")
    val phone = Servers.phone("callee", *phoneArgs)
    call("dial", mapOf("dest" to "sip:$phoneUser@${settings["SIP_REALM"]}", "name" to "Phone"))
    return phone to screen()
  }

  /**
   * sipp writes one message log per scenario under SIP_RUN_DIR, or under the fallback folder when
   * that setting is missing.
   */
  private fun phoneLog(scenario: String) = File(settings["SIP_RUN_DIR"] ?: "/tmp/masked-call-sip", "sipp-$scenario.messages.log").readText()

  @Test
  fun incomingPushRingsTheCallUntilThePhoneCancels() {
    // The -set pair gives the caller scenario a cancel delay of 1500, so it cancels while the call
    // rings.
    val phone = ring("-set", "cancel", "1500")
    assertEquals("ringing", CallStore.phase)
    assertEquals("Phone", notifications.single().extras.getString("android.title"))
    assertEquals(1, shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls.size)
    // Ringing also marks the app's own user ready at the backend.
    assertTrue(Servers.http("GET", "/api/v1/calls/ready/${settings["APP_USER"]}").contains("true"))
    event("sip.ended")
    assertEquals(0, phone.waitFor())
    waitFor("the call to end") { CallStore.phase == "ended" }
  }

  @Test
  fun answeringOnTheScreenAsksForTheMicrophoneThenGoesLive() {
    val phone = ring("-set", "hangup", "2500")
    notifications.single().contentIntent.send()
    val screen = screen()
    screen.tap(R.id.btn_answer)
    // Without microphone permission, answering only asks for it and the call keeps ringing.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
    assertEquals("ringing", CallStore.phase)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // 90 is the request code used for the microphone; delivering the grant lets the answer go on.
    screen.onRequestPermissionsResult(90, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
    event("sip.media")
    assertEquals("active", CallStore.phase)
    // The timer reads 00:00 when the call goes live.
    assertEquals("00:00", screen.text(R.id.status))
    event("sip.ended")
    waitFor("the screen to close") { screen.isFinishing }
    assertEquals(0, phone.waitFor())
  }

  @Test
  fun answeringFromTheLockScreenNotificationOpensTheScreenConnecting() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    val phone = ring("-set", "hangup", "2500")
    // Earlier started activities are dropped so screen() finds the one opened by the Answer
    // action.
    shadowOf(app).clearNextStartedActivities()
    notifications.single().actions.first { it.title == "Answer" }.actionIntent.send()
    screen()
    event("sip.media")
    event("sip.ended")
    assertEquals(0, phone.waitFor())
  }

  @Test
  fun telecomsAnswerAndDisconnectTakeTheScreensPaths() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val phone = ring()
    val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    // The shadow hands the pending incoming call to the connection service; its answer and
    // disconnect must give one accept event and a BYE to the phone, as the screen's buttons do.
    val connection = telecom.allowIncomingCall(telecom.onlyIncomingCall)!!
    connection.onAnswer()
    screen()
    event("sip.media")
    assertEquals(1, events.count { it.first == "accept" })
    connection.onDisconnect()
    assertEquals(0, phone.waitFor())
    assertTrue(phoneLog("caller").contains("BYE sip:"))
    event("hangup")
  }

  @Test
  fun decliningSends603AndTearsEverythingDown() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val phone = ring()
    notifications.single().contentIntent.send()
    val screen = screen()
    // Declining answers the INVITE with 603, and the teardown removes every notification and stops
    // call audio.
    screen.tap(R.id.btn_decline)
    assertEquals(0, phone.waitFor())
    assertTrue(phoneLog("caller").contains("SIP/2.0 603 Decline"))
    waitFor("the screen to close") { screen.isFinishing }
    assertEquals(0, notifications.size)
    assertEquals(false, CallAudio.started)
  }

  @Test
  fun outgoingCallRingsBackGoesLiveAndHangsUpWithBye() {
    val (phone, screen) = dial("-set", "ring", "3000")
    assertEquals("Calling…", screen.text(R.id.status))
    event("sip.progress", 30)
    event("sip.media", 30)
    assertEquals("active", CallStore.phase)
    // Hanging up a live call sends BYE to the phone, whose scenario then exits 0.
    screen.tap(R.id.btn_hangup)
    assertEquals(0, phone.waitFor())
    assertTrue(phoneLog("callee").contains("BYE sip:"))
  }

  @Test
  fun cancellingAnOutgoingCallWhileItRings() {
    val (phone, screen) = dial("-set", "ring", "20000")
    event("sip.progress", 30)
    // The inline hangup while the call rings sends CANCEL instead of BYE.
    screen.tap(R.id.btn_hangup_inline)
    assertEquals(0, phone.waitFor())
    assertTrue(phoneLog("callee").contains("CANCEL sip:"))
  }

  @Test
  fun inCallControlsReachThePeer() {
    val (phone, screen) = dial()
    event("sip.media", 30)
    screen.tap(R.id.btn_mute)
    assertEquals("Unmute", screen.text(R.id.lbl_mute))
    waitFor("the peer to hear of the mute") {
      // The mute must reach the peer both as a push recorded by the backend and as a message in
      // the SIP dialog seen in the phone's log.
      Servers.http("GET", "/api/v1/calls/pushes?to=$phoneUser").contains("sip_call_muted") &&
        phoneLog("callee").contains("VOICELINK-MUTE:1")
    }
    screen.tap(R.id.btn_speaker)
    assertEquals("speaker", CallStore.audioRoute)
    screen.tap(R.id.btn_video)
    // Video asks for the camera first; request code 91 carries the grant back.
    assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    screen.onRequestPermissionsResult(91, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
    waitFor("video on") { CallStore.videoOn }
    // The phone answers the video re-INVITE at once; give its 200 and our ACK a moment before the BYE.
    val settled = System.nanoTime() + 1_000_000_000
    waitFor("the re-INVITE to settle") { System.nanoTime() > settled }
    val front = CallStore.usingFrontCamera
    screen.tap(R.id.btn_switch_camera)
    waitFor("the other camera") { CallStore.usingFrontCamera != front }
    screen.tap(R.id.btn_hangup)
    assertEquals(0, phone.waitFor())
    // The re-INVITE for video put a video media line into the SDP the phone received.
    assertTrue(phoneLog("callee").contains("m=video"))
  }
}
