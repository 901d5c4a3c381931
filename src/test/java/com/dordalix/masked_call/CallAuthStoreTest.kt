/*
 * Checks how CallAuthStore turns saved call settings into the iceServers list. The list holds a
 * built-in public STUN entry, then the configured STUN, then the TURN URL in two forms with its
 * credentials, unless a saved list is given. It also checks that after clear, load returns null.
 */
package com.dordalix.masked_call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallAuthStoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private val base = mapOf("extension" to "p101", "wsUrl" to "ws://h", "bearer" to "b")

  @Test
  fun buildsIceServersFromStunAndTurn() {
    CallAuthStore.save(app, base + mapOf("stunUrl" to "stun:s.example:3478", "turnUrl" to "turns:t.example:5349?x=1",
      "turnUser" to "u", "turnPass" to "p"))
    // A turns: URL is rewritten to turn:, its query is dropped, and a second copy with
    // transport=tcp is added.
    assertEquals(
      listOf(
        mapOf("urls" to "stun:stun.l.google.com:19302"),
        mapOf("urls" to "stun:s.example:3478"),
        mapOf("urls" to "turn:t.example:5349", "username" to "u", "credential" to "p"),
        mapOf("urls" to "turn:t.example:5349?transport=tcp", "username" to "u", "credential" to "p"),
      ),
      CallAuthStore.load(app)!!["iceServers"],
    )
    // A second save whose TURN URL has no port gives port 3478; index 2 is the first TURN entry
    // after the two STUN entries.
    CallAuthStore.save(app, mapOf("turnUrl" to "turn:t.example"))
    assertEquals("turn:t.example:3478", (CallAuthStore.load(app)!!["iceServers"] as List<*>).let { (it[2] as Map<*, *>)["urls"] })
  }

  @Test
  fun savedIceListWinsAndClearForgetsAll() {
    // A saved iceServers list replaces the built one: non-map entries are dropped and a null
    // username becomes an empty string.
    CallAuthStore.save(app, base + mapOf("turnUrl" to "turn:t", "iceServers" to listOf(mapOf("urls" to "stun:x", "username" to null), "junk")))
    assertEquals(listOf(mapOf("urls" to "stun:x", "username" to "")), CallAuthStore.load(app)!!["iceServers"])
    CallAuthStore.clear(app)
    assertNull(CallAuthStore.load(app))
  }
}
