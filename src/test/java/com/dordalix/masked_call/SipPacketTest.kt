/*
 * Checks SipPacket's parsing of requests and responses, its wire form and its SDP helpers. parse
 * accepts compact header names and joins repeated headers into one comma-separated value. toWire
 * recomputes Content-Length from the body. The SDP helpers read only the video media section.
 */
package com.dordalix.masked_call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SipPacketTest {
  private val sdpHead = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:abcd\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n"

  @Test
  fun parsesCompactAndRepeatedHeaders() {
    // Lines end in bare \n here; the compact letters i, f, t, m and c stand for Call-ID, From, To,
    // Contact and Content-Type, and header names match regardless of case.
    val p = SipPacket.parse(
      "INVITE sip:p101@voicelink.test SIP/2.0\n" +
        "Via: SIP/2.0/UDP a;branch=z9hG4bK1\nvia: SIP/2.0/UDP b;branch=z9hG4bK2\n" +
        "Record-Route: <sip:r1;lr>\nRecord-Route: <sip:r2;lr>\n" +
        "i: abc\nf: <sip:p102@voicelink.test>;tag=9\nt: <sip:p101@voicelink.test>\n" +
        "m: <sip:p102@127.0.0.1:5070>\nc: application/sdp\nCSeq: 7 invite\n\nline1\n\nline2",
    )!!
    assertTrue(p.isRequest)
    assertEquals("INVITE", p.method)
    // The two Via lines, one written in lower case, are joined with a comma and no space.
    assertEquals("SIP/2.0/UDP a;branch=z9hG4bK1,SIP/2.0/UDP b;branch=z9hG4bK2", p.via)
    assertEquals("<sip:r1;lr>,<sip:r2;lr>", p.header("record-route"))
    assertEquals("abc", p.callId)
    assertEquals("9", SipPacket.tagOf(p.from))
    assertEquals("sip:p102@127.0.0.1:5070", SipPacket.addrOf(p.contact))
    assertEquals("p102", SipPacket.userOf(SipPacket.addrOf(p.from)))
    assertEquals(7, p.cseqNum)
    // The CSeq method comes back upper-cased from invite.
    assertEquals("INVITE", p.cseqMethod)
    // The body is everything after the first blank line, blank lines inside it included.
    assertEquals("line1\n\nline2", p.body)
  }

  @Test
  fun parsesResponsesAndRejectsEmptyText() {
    val p = SipPacket.parse("SIP/2.0 486 Busy Here\r\nCSeq: 2 INVITE\r\n\r\n")!!
    assertFalse(p.isRequest)
    assertEquals(486, p.status)
    assertEquals("Busy Here", p.reason)
    assertEquals("", p.method)
    // Text with no start line parses to null.
    assertEquals(null, SipPacket.parse("\r\n\r\n"))
  }

  @Test
  fun toWireCountsBodyBytesAndDropsStaleLength() {
    // é is two bytes in UTF-8, so Content-Length is 2 and not 1; the stale 99 is dropped and the
    // new length goes last.
    val wire = SipPacket("MESSAGE sip:a SIP/2.0", linkedMapOf("Content-Length" to "99", "CSeq" to "1 MESSAGE"), "é").toWire()
    assertEquals("MESSAGE sip:a SIP/2.0\r\nCSeq: 1 MESSAGE\r\nContent-Length: 2\r\n\r\né", wire)
  }

  @Test
  fun videoDirectionAndSending() {
    // No m=video line gives none, port 0 gives inactive whatever the attribute, and a video
    // section with no direction attribute counts as sendrecv.
    assertEquals("none", SipPacket.videoDirection(sdpHead))
    assertEquals("inactive", SipPacket.videoDirection(sdpHead + "m=video 0 RTP/AVP 96\r\na=sendrecv\r\n"))
    assertEquals("sendrecv", SipPacket.videoDirection(sdpHead + "m=video 9 RTP/AVP 96\r\n"))
    val sendrecv = sdpHead + "m=video 9 RTP/AVP 96\r\na=sendrecv\r\n"
    // sendrecv alone does not count as sending video; an a=ssrc line or sendonly does.
    assertFalse(SipPacket.sdpSendsVideo(sendrecv))
    val withSsrc = sendrecv + "a=ssrc:11 msid:s v\r\n"
    assertTrue(SipPacket.sdpSendsVideo(withSsrc))
    assertTrue(SipPacket.sdpSendsVideo(sdpHead + "m=video 9 RTP/AVP 96\r\na=sendonly\r\n"))
    // The fingerprint joins the ice-ufrag, the video direction and a third field, here 1 for an
    // SDP that sends video, with bars.
    assertEquals("abcd|sendrecv|1", SipPacket.mediaFingerprint(withSsrc))
    // The audio section's direction is not the video's.
    assertEquals("sendrecv", SipPacket.videoDirection("m=video 9 RTP/AVP 96\r\nm=audio 9 RTP/AVP 0\r\na=recvonly\r\n"))
  }
}
