package com.dordalix.masked_call

import java.security.MessageDigest
import java.security.SecureRandom

/** RFC 2617 MD5 digest answers to SIP 401/407 challenges. */
object SipDigest {
  private val rng = SecureRandom()
  private val param = Regex("""([\w-]+)\s*=\s*(?:"((?:[^"\\]|\\.)*)"|([^\s,]+))""")

  /** Example: `Digest realm="a", qop="auth"` gives {realm=a, qop=auth}; keys are lower-cased. */
  fun parseChallenge(challenge: String): Map<String, String> =
    param.findAll(challenge).associate { m ->
      m.groupValues[1].lowercase() to (m.groups[2]?.value ?: m.groupValues[3])
    }

  /**
   * qop=auth is used when the challenge offers it (qop may list several); without qop the
   * RFC 2069 response is sent. nc goes out as eight hex digits.
   */
  fun header(user: String, password: String, realm: String, nonce: String, uri: String,
             method: String, qop: String?, opaque: String?, nc: Int): String {
    val ha1 = md5("$user:$realm:$password")
    val ha2 = md5("$method:$uri")
    val sb = StringBuilder(
      "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"")
    if (qop?.split(',')?.any { it.trim().equals("auth", true) } == true) {
      val ncHex = "%08x".format(nc)
      val cnonce = ByteArray(8).also { rng.nextBytes(it) }.hex()
      val response = md5("$ha1:$nonce:$ncHex:$cnonce:auth:$ha2")
      sb.append(", response=\"$response\", qop=auth, nc=$ncHex, cnonce=\"$cnonce\"")
    } else {
      sb.append(", response=\"${md5("$ha1:$nonce:$ha2")}\"")
    }
    if (opaque != null) sb.append(", opaque=\"$opaque\"")
    return sb.append(", algorithm=MD5").toString()
  }

  private fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).hex()

  private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
