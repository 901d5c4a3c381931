/*
 * Robolectric tests of the app's SIP reply rules, with a MockWebServer WebSocket playing the far
 * end. up() queues a WebSocket upgrade whose listener keeps the socket in far and parses every
 * frame the app sends into inbox. It then points the app's wsUrl at that server and posts the
 * phone user as ready. Each test sends scripted replies through reply() or new far-end requests
 * through request(), then checks events, CallStore state and the packets the app sent. next()
 * pulls those packets out in order; dialRegistered() and live() bring a call to the ringing or
 * live point first.
 */
package com.dordalix.masked_call

import android.Manifest
import android.os.Looper
import android.view.View
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** NativeSipEngine's and CallWake's reply rules, against a scripted far end that misbehaves on cue. */
@RunWith(RobolectricTestRunner::class)
class SipRulesTest : HostTest() {
  private val server = MockWebServer()
  private val inbox = LinkedBlockingQueue<SipPacket>()
  @Volatile private var far: WebSocket? = null
  private val phoneUser = settings.getValue("PHONE_USER")
  /**
   * An audio-only description with mid 0; videoSdp is the same plus an m=video section with mid 1,
   * so the two differ only in video.
   */
  private val sdp = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:far1\r\n" +
    "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=ssrc:1 msid:fs fa\r\n"
  private val videoSdp = sdp + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=ssrc:2 msid:fs fv\r\n"

  private val dest = mapOf("dest" to "sip:$phoneUser@voicelink.test", "name" to "Phone")

  @Before
  fun up() {
    server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { far = webSocket }
      // Every frame the app sends is parsed and queued in arrival order; the !! takes parse to
      // succeed on all of them.
      override fun onMessage(webSocket: WebSocket, text: String) { inbox += SipPacket.parse(text)!! }
      // Answers the app's close so the socket finishes closing.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }))
    server.start()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    call("saveAuth", auth(mapOf("wsUrl" to server.url("/").toString().replaceFirst("http", "ws"))))
    // Only this extension is marked ready; aCalleeThatNeverGetsReadyFailsTheDial dials p199, which
    // never is.
    Servers.http("POST", "/api/v1/calls/ready", """{"extension":"$phoneUser"}""")
  }

  @After
  fun down() = server.shutdown()

  /** The next request with [method] that the app sent, skipping others. */
  private fun next(method: String): SipPacket {
    // Polls until a matching request turns up. Every packet polled before it, whether a response
    // or another method, is consumed and lost, so tests must ask for requests in the order the app
    // sends them.
    var found: SipPacket? = null
    waitFor(method) {
      found = generateSequence { inbox.poll() }.firstOrNull { it.isRequest && it.method == method }
      found != null
    }
    return found!!
  }

  private fun reply(req: SipPacket, code: Int, reason: String, body: String = "", vararg extra: Pair<String, String>) {
    // A response echoes Via, From, Call-ID and CSeq. A To without a tag gets ;tag=far, so <sip:x>
    // becomes <sip:x>;tag=far, while a tagged To is kept as it is.
    val h = linkedMapOf("Via" to req.via, "From" to req.from, "To" to req.to + ";tag=far".takeIf { SipPacket.tagOf(req.to).isEmpty() }.orEmpty(),
      "Call-ID" to req.callId, "CSeq" to req.cseq, "Contact" to "<sip:$phoneUser@127.0.0.1>")
    // Extra pairs replace headers of the same name; live() uses this to send its 407 with a To
    // tagged proxy instead of far.
    h += extra
    if (body.isNotEmpty()) h["Content-Type"] = "application/sdp"
    far!!.send(SipPacket("SIP/2.0 $code $reason", h, body).toWire())
  }

  private fun request(method: String, callId: String, cseq: Int, body: String = ""): SipPacket {
    // The branch is z9hG4bK plus call id plus CSeq, so every scripted request gets its own branch
    // unless both repeat. The repeated re-INVITE in theFarEndsVideoIsStagedAndSwapsWithOurs is
    // such a case.
    val h = linkedMapOf("Via" to "SIP/2.0/WS far;branch=z9hG4bK$callId$cseq", "From" to "<sip:$phoneUser@voicelink.test>;tag=f",
      "To" to "<sip:${settings["APP_USER"]}@voicelink.test>", "Call-ID" to callId, "CSeq" to "$cseq $method",
      "Contact" to "<sip:$phoneUser@127.0.0.1>")
    if (body.isNotEmpty()) h["Content-Type"] = "application/sdp"
    far!!.send(SipPacket("$method sip:${settings["APP_USER"]}@voicelink.test SIP/2.0", h, body).toWire())
    // Returns what was sent, with an empty start line.
    return SipPacket("", h, body)
  }

  /** Dials once the registrar has taken the REGISTER. */
  private fun dialRegistered() {
    call("dial", dest)
    reply(next("REGISTER"), 200, "OK")
  }

  /** Dials and answers, after a proxy challenge, through to live media; the answered INVITE. */
  private fun live(): SipPacket {
    dialRegistered()
    val challenged = next("INVITE")
    // The 407 carries its own To tag, proxy. The assertion after the 200 then shows the dialog
    // took its tag from the answer, far, not from the challenge.
    reply(challenged, 407, "Proxy Authentication Required", "", "To" to challenged.to + ";tag=proxy",
      "Proxy-Authenticate" to """Digest realm="voicelink.test", nonce="n1"""")
    next("ACK")
    val invite = next("INVITE")
    reply(invite, 200, "OK", sdp)
    assertEquals("far", SipPacket.tagOf(next("ACK").to))
    event("sip.media")
    return invite
  }

  /**
   * Drains the whole inbox, keeping only responses with this status; any requests polled on the
   * way are discarded.
   */
  private fun responses(code: Int) = generateSequence { inbox.poll() }.filter { it.status == code }.toList()

  @Test
  fun inviteRetriesOnNotFoundChallengesOnceAndStopsWhenBusy() {
    dialRegistered()
    reply(next("INVITE"), 404, "Not Found")
    next("ACK")
    // Lets two seconds of main-looper time pass so the retry expected after the 404 can go out.
    shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
    val retry = next("INVITE")
    reply(retry, 407, "Proxy Authentication Required", "", "Proxy-Authenticate" to """Digest realm="voicelink.test", nonce="n7"""")
    next("ACK")
    val authed = next("INVITE")
    // The authorized retry must carry the second challenge's nonce, n7, and a higher CSeq than the
    // challenged INVITE.
    assertEquals("n7", SipDigest.parseChallenge(authed.header("Proxy-Authorization"))["nonce"])
    assertTrue(authed.cseqNum > retry.cseqNum)
    reply(authed, 486, "Busy Here")
    waitFor("busy") { events.any { it.first == "sip.failed" && it.second["code"] == 486 } }
    // Further looper time and a real wait give any late INVITE room to appear; filter reads the
    // queue without draining it, and it must hold none.
    shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
    Thread.sleep(300)
    assertEquals(emptyList<String>(), inbox.filter { it.method == "INVITE" }.map { it.start })
  }

  @Test
  fun refusedCredentialsFailRegistrationAndTheUnregisterStaysAtZero() {
    call("dial", dest)
    val challenge = "WWW-Authenticate" to """Digest realm="voicelink.test", nonce="r1""""
    reply(next("REGISTER"), 401, "Unauthorized", "", challenge)
    // A second 401 with the same challenge is expected to end registration, reporting code 401.
    reply(next("REGISTER"), 401, "Unauthorized", "", challenge)
    assertEquals(401, event("sip.registration_failed")["code"])
    call("clearAuth")
    // clearAuth is expected to unregister with Expires 0. The retry after its challenge must keep
    // Expires 0, and even its 200 must not count as registered.
    val unregister = next("REGISTER")
    assertEquals("0", unregister.header("Expires"))
    reply(unregister, 401, "Unauthorized", "", challenge)
    val retry = next("REGISTER")
    assertEquals("0", retry.header("Expires"))
    reply(retry, 200, "OK")
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(false, NativeSipEngine.registered)
    assertEquals(emptyList<String>(), events.map { it.first }.filter { it == "sip.registered" })
  }

  @Test
  fun videoWaitsForTheAnswerSoACancelMatchesItsInvite() {
    dialRegistered()
    val invite = next("INVITE")
    reply(invite, 180, "Ringing")
    event("sip.progress")
    // Video is turned on while the call is only ringing. The CANCEL that follows must still carry
    // the INVITE's CSeq number.
    CallBridge.setVideo(app, true)
    CallSession.end(app, true)
    assertEquals(invite.cseqNum, next("CANCEL").cseqNum)
  }

  @Test
  fun aRefusedCallLeavesTheEngineFreeForTheNext() {
    dialRegistered()
    reply(next("INVITE"), 500, "Server Error")
    event("sip.failed")
    // A fresh far-end INVITE after the failed dial; a 200 with a body for next-call shows the
    // engine took it.
    request("INVITE", "next-call", 1, sdp)
    event("sip.invite")
    CallBridge.answer(app)
    waitFor("the answer") { inbox.any { it.status == 200 && it.callId == "next-call" && it.body.isNotEmpty() } }
  }

  @Test
  fun aCalleeThatNeverGetsReadyFailsTheDial() {
    call("dial", mapOf("dest" to "sip:p199@voicelink.test", "name" to "Nobody"))
    reply(next("REGISTER"), 200, "OK")
    assertEquals("The other person is not on the line right now.", event("sip.failed", 30)["reason"])
    // No INVITE may go to a callee the backend never marked ready.
    assertEquals(emptyList<String>(), inbox.filter { it.method == "INVITE" }.map { it.start })
  }

  @Test
  fun aRepeated200IsAckedButAnsweredOnce() {
    val invite = live()
    // Resends the 200 for the already answered INVITE; the app must ACK it again but report
    // sip.accepted only once and stay active.
    reply(invite, 200, "OK", sdp)
    next("ACK")
    assertEquals(1, events.count { it.first == "sip.accepted" })
    assertEquals("active", CallStore.phase)
  }

  @Test
  fun refusedVideoReInvitesRollBackAndGlareIsRetried() {
    live()
    CallBridge.setVideo(app, true)
    val first = next("INVITE")
    assertTrue(SipPacket.videoDirection(first.body) == "sendrecv")
    reply(first, 486, "Busy Here")
    waitFor("video rolled back") { !CallStore.videoOn && CallStore.videoHint == "Camera could not start on this call" }
    CallBridge.setVideo(app, true)
    // A 491 is glare. After a second of looper time the app is expected to resend the re-INVITE,
    // and the 488 to that retry rolls video back a second time.
    reply(next("INVITE"), 491, "Request Pending")
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    reply(next("INVITE"), 488, "Not Acceptable Here")
    waitFor("video rolled back again") { events.count { it.first == "sip.video" && it.second["on"] == false } == 2 }
    assertEquals(false, CallStore.videoOn)
  }

  @Test
  fun theFarEndsVideoIsStagedAndSwapsWithOurs() {
    val callId = live().callId
    val screen = screen()
    request("INVITE", callId, 5, videoSdp)
    waitFor("remote video") { CallStore.remoteHasVideo }
    // The same re-INVITE, with the same call id and CSeq 5, arrives twice. Both 200s must carry an
    // identical body, so the repeat gets the first answer again.
    request("INVITE", callId, 5, videoSdp)
    waitFor("two answers") { inbox.count { it.status == 200 } == 2 }
    val (a, b) = responses(200)
    assertEquals(a.body, b.body)
    assertTrue(SipPacket.videoDirection(a.body) != "none")
    assertEquals(true, event("sip.remote_video")["on"])
    CallBridge.setVideo(app, true)
    reply(next("INVITE"), 200, "OK", videoSdp)
    waitFor("our video") { CallStore.videoOn }
    // Tapping the local video host moves our own stream to the main view.
    screen.tap(R.id.local_video_host)
    assertEquals(true, CallStore.localOnMain)
    assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.local_video_host).visibility)
  }

  @Test
  fun aSecondCallWhileBusyIsRefused() {
    live()
    // An INVITE on another call id while live must get 486 and leave the live call active.
    request("INVITE", "other-call", 1, sdp)
    waitFor("486") { inbox.any { it.status == 486 && it.callId == "other-call" } }
    assertEquals("active", CallStore.phase)
  }
}
