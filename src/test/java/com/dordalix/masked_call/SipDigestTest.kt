/*
 * Checks SipDigest's challenge parsing and the digest Authorization header it builds.
 * parseChallenge also reads the built header back so each field can be compared. md5 recomputes
 * the expected response from the known intermediate hashes.
 */
package com.dordalix.masked_call

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SipDigestTest {
  /**
   * Lowercase hex of the MD5 of the string's bytes, two digits per byte.
   */
  private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

  @Test
  fun parsesQuotedAndBareChallengeValues() {
    // Quoted values keep their commas, bare values end at the next comma with spaces trimmed, and
    // spaces around = are allowed.
    assertEquals(
      mapOf("realm" to "voicelink.test", "nonce" to "a,b", "qop" to "auth,auth-int", "algorithm" to "MD5", "opaque" to "x"),
      SipDigest.parseChallenge("""Digest realm="voicelink.test",nonce = "a,b", qop="auth,auth-int", algorithm=MD5 ,opaque="x""""),
    )
  }

  @Test
  fun answersTheRfc2617ExampleWithQopAuth() {
    // RFC 2617, 3.5: HA1 939e7578ed9e3c518a452acee763bce9 and HA2 39aff3a2bab6126f332b942af96d3366.
    val header = SipDigest.header("Mufasa", "Circle Of Life", "testrealm@host.com", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
      "/dir/index.html", "GET", "auth,auth-int", "5ccc069c403ebaf9f0171e9517f40e41", 1)
    val h = SipDigest.parseChallenge(header)
    assertEquals("00000001", h["nc"])
    assertEquals("auth", h["qop"])
    assertEquals("5ccc069c403ebaf9f0171e9517f40e41", h["opaque"])
    val expected = md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:${h["cnonce"]}:auth:39aff3a2bab6126f332b942af96d3366")
    assertEquals(expected, h["response"])
    // Two headers built one after the other get different client nonces.
    assertTrue(h.getValue("cnonce") != SipDigest.parseChallenge(SipDigest.header("a", "b", "c", "d", "e", "f", "auth", null, 1))["cnonce"])
  }

  @Test
  fun answersWithoutQopTheRfc2069Way() {
    // With no qop offered, the response hashes only HA1, nonce and HA2, and the header carries no
    // qop or opaque.
    val h = SipDigest.parseChallenge(SipDigest.header("Mufasa", "Circle Of Life", "testrealm@host.com",
      "dcd98b7102dd2f0e8b11d0f600bfb0c093", "/dir/index.html", "GET", null, null, 1))
    assertEquals(md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:39aff3a2bab6126f332b942af96d3366"), h["response"])
    assertEquals(null, h["qop"])
    assertEquals(null, h["opaque"])
  }
}
