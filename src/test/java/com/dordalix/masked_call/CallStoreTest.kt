/*
 * Checks CallStore.applyUi on plain maps. Phases move forward only, from connecting to active to
 * ended, and flags and identity fields are read from loosely typed values.
 */
package com.dordalix.masked_call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallStoreTest {
  @Test
  fun applyUiKeepsAnAnsweredCallFromGoingBack() {
    CallStore.putAll(mapOf("name" to "Store", "phase" to "connecting"))
    // A step back to ringing is ignored; its Ringing… status is not stored here, while
    // Reconnecting on the next step back is.
    CallStore.applyUi(mapOf("phase" to "ringing", "status" to "Ringing…"))
    assertEquals("connecting", CallStore.phase)
    assertEquals("", CallStore.statusText)
    CallStore.applyUi(mapOf("phase" to "ringing", "status" to "Reconnecting"))
    assertEquals("connecting", CallStore.phase)
    assertEquals("Reconnecting", CallStore.statusText)
    CallStore.applyUi(mapOf("phase" to "active", "status" to ""))
    assertEquals("active", CallStore.phase)
    // Connecting after active is ignored and its Connecting status is not kept either; ended is
    // still accepted from active.
    CallStore.applyUi(mapOf("phase" to "connecting", "status" to "Connecting"))
    assertEquals("active", CallStore.phase)
    assertEquals("", CallStore.statusText)
    CallStore.applyUi(mapOf("phase" to "ended"))
    assertEquals("ended", CallStore.phase)
  }

  @Test
  fun applyUiReadsFlagsAndIdentity() {
    CallStore.putAll(mapOf("name" to "Store", "handle" to "Order #1"))
    // The string true counts as muted, but the number 1 does not turn speaker on. An empty name
    // keeps the stored one while an empty handle replaces it, and remoteHasVideo sets videoStage.
    CallStore.applyUi(mapOf("muted" to "true", "speaker" to 1, "name" to "", "handle" to "", "remoteHasVideo" to true))
    assertTrue(CallStore.muted)
    assertFalse(CallStore.speaker)
    assertEquals("Store", CallStore.extras.getString("name"))
    assertEquals("", CallStore.extras.getString("handle"))
    assertTrue(CallStore.videoStage)
  }
}
