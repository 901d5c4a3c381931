/*
 * Runs calls through LiveKitEngine with the backend server started and a second LiveKit Room in
 * the test acting as the far end's app. dial saves call settings that include a LiveKit URL and an
 * ICE list, asks the plug-in to dial and returns the call screen. join fetches a token from the
 * backend and connects a room as caller or callee. The tests cover going live and ending,
 * answering a push that names a room, the 75-second no-answer timeout and a refused token.
 */
package com.dordalix.masked_call

import android.Manifest
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: a call in a LiveKit room, with the far end's app joining through the LiveKit stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveKitTest : HostTest() {
  private val phoneUser = settings.getValue("PHONE_USER")

  @Before
  fun up() {
    // Touching the lazy backend starts it before any test sends it requests.
    Servers.backend
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
  }

  /**
   * The ICE entry carries a list of URLs rather than one string, with a username but no
   * credential.
   */
  private val ice = listOf(mapOf("urls" to listOf("stun:${settings["SIP_HOST"]}:3478", "turn:${settings["SIP_HOST"]}:3478"), "username" to "u"))

  /**
   * The default settings carry the LiveKit URL and this ICE list; a test can pass its own, as the
   * refused-token test does with a wrong bearer.
   */
  private fun dial(auth: Map<String, Any?> = auth(mapOf("livekitUrl" to settings["LIVEKIT_URL"], "iceServers" to ice))): CallActivity {
    call("saveAuth", auth)
    call("dial", mapOf("dest" to "sip:$phoneUser@${settings["SIP_REALM"]}", "name" to "Phone"))
    return screen()
  }

  /** The far end's app joins as [role], a callee into the room opened towards it; the room and its name. */
  private fun join(role: String): Pair<Room, String> {
    // An empty room name is sent; the returned JSON gives the server URL, the token and the room
    // actually used.
    val join = JSONObject(Servers.http("POST", "/api/v1/calls/livekit-token",
      """{"room":"","peer":"${settings["APP_USER"]}","role":"$role","extension":"$phoneUser"}"""))
    // connect suspends, so runBlocking waits until the test's room has joined before returning.
    return LiveKit.create(app).also { runBlocking { it.connect(join.getString("url"), join.getString("token")) } } to join.getString("room")
  }

  @Test
  fun goesLiveWhenThePeerJoinsAndEndsWhenItLeaves() {
    val screen = dial()
    event("sip.progress")
    val (peer) = join("callee")
    event("sip.media")
    assertEquals("active", CallStore.phase)
    // A lambda rather than a value, so each wait reads the app's participant as it is then; single
    // fails if the room holds none or several.
    val app = { peer.remoteParticipants.values.single() }
    screen.tap(R.id.btn_mute)
    waitFor("the microphone to mute") { app().getTrackPublication(Track.Source.MICROPHONE)?.muted == true }
    screen.tap(R.id.btn_video)
    waitFor("video on") { CallStore.videoOn && app().getTrackPublication(Track.Source.CAMERA)?.muted == false }
    val front = CallStore.usingFrontCamera
    screen.tap(R.id.btn_switch_camera)
    waitFor("the other camera") { CallStore.usingFrontCamera != front }
    // The far end leaving is what ends the call, and the engine must then be out of the call.
    peer.disconnect()
    waitFor("the call to end") { CallStore.phase == "ended" }
    assertEquals(false, LiveKitEngine.inCall)
  }

  @Test
  fun aPushNamingARoomIsAnsweredInThatRoom() {
    call("saveAuth", auth())
    val (caller, room) = join("caller")
    push("type" to "incoming_sip_call", "caller_extension" to phoneUser, "livekit_room" to room)
    waitFor("ringing") { CallStore.phase == "ringing" && LiveKitEngine.pending }
    // The screen is brought up as from a popup before answering on it; the caller's room then
    // holds exactly one remote participant, the app's user.
    CallSession.bringToFront(app, "popup")
    screen().tap(R.id.btn_answer)
    event("sip.media")
    assertEquals(listOf(settings["APP_USER"]), caller.remoteParticipants.keys.map { it.value })
  }

  @Test
  fun nobodyAnsweringIn75SecondsFailsTheCall() {
    dial()
    event("sip.progress")
    // Time passes only on the paused main looper, so the 75-second no-answer timer fires at once.
    shadowOf(Looper.getMainLooper()).idleFor(75, TimeUnit.SECONDS)
    assertEquals("The other person did not pick up.", event("sip.failed")["reason"])
    waitFor("the call to end") { CallStore.phase == "ended" }
  }

  @Test
  fun aRefusedTokenFailsTheCall() {
    // A wrong bearer makes the token request fail, so the call fails before any room is joined.
    dial(auth(mapOf("livekitUrl" to settings["LIVEKIT_URL"], "bearer" to "wrong")))
    assertEquals("Could not start audio on this call", event("sip.failed")["reason"])
    assertEquals(false, LiveKitEngine.inCall)
  }
}
