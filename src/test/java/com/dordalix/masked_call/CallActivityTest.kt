/*
 * Drives CallActivity under Robolectric through the call phases and checks which control rows,
 * banners and labels are visible, and when the proximity cover shows. Each test first seeds
 * CallStore with a phase. It then builds the activity from the intent that MaskedCallPlugin.launch
 * returns, and keeps the controller in screens so the shared teardown can pause, stop and destroy
 * it. Later checks change CallStore and then call render directly, because the views only follow
 * the store when render runs.
 */
package com.dordalix.masked_call

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The call screen's render for each phase and its proximity cover. */
@RunWith(RobolectricTestRunner::class)
class CallActivityTest : HostTest() {
  /**
   * Writes name, phase and outgoing into CallStore before the activity is built, because setup
   * runs onCreate and the first render reads the store; the phase also goes into the launch
   * intent.
   */
  private fun open(phase: String, outgoing: Boolean = false): CallActivity {
    CallStore.putAll(mapOf("name" to "Store", "phase" to phase, "outgoing" to outgoing))
    return Robolectric.buildActivity(CallActivity::class.java, MaskedCallPlugin.launch(app, phase))
      .setup().also { screens += it }.get()
  }

  /**
   * Returns one Boolean per id in argument order, true only for View.VISIBLE, so GONE and
   * INVISIBLE both read as false; the assertions compare whole lists.
   */
  private fun CallActivity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

  @Test
  fun rendersTheControlsOfEachPhase() {
    val incoming = open("ringing")
    assertEquals(listOf(true, false), incoming.shown(R.id.row_ringing, R.id.row_live))
    assertEquals("Incoming call", incoming.text(R.id.status))
    // Opening an incoming ringing screen also sets the notifier to its incoming kind.
    assertEquals(CallNotifier.Kind.INCOMING, CallNotifier.kind)

    val outgoing = open("ringing", outgoing = true)
    // Outgoing ringing hides the answer row, shows the live row without the mute control, and
    // shows the inline hangup labelled Cancel.
    assertEquals(listOf(false, true, false, true), outgoing.shown(R.id.row_ringing, R.id.row_live, R.id.wrap_mute, R.id.wrap_hangup_inline))
    assertEquals("Cancel", outgoing.text(R.id.lbl_hangup_inline))

    // applyUi changes only the store; render must run for the views to follow. peerMuted and
    // remoteHasVideo show their banners and swap the audio identity for the video one.
    CallStore.applyUi(mapOf("phase" to "active", "peerMuted" to true, "remoteHasVideo" to true))
    outgoing.render()
    assertEquals(listOf(true, true, false, true, true), outgoing.shown(
      R.id.wrap_video, R.id.wrap_hangup, R.id.wrap_hangup_inline, R.id.banner_muted, R.id.banner_peer_video))
    assertEquals(listOf(false, true), outgoing.shown(R.id.audio_identity, R.id.video_identity))

    CallStore.phase = "ended"
    outgoing.render()
    assertEquals("Call ended", outgoing.text(R.id.status))
    // The finish after ended is posted with a delay, so the main looper is advanced one second
    // before isFinishing is checked.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    assertTrue(outgoing.isFinishing)
  }

  @Test
  fun aCallAnsweredElsewhereIsAnsweredOnceWhenTheScreenIsBroughtBack() {
    // Microphone permission is granted up front so answering goes on without a permission prompt.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    open("connecting")
    // A second launch intent for the same connecting call reaches the live activity through
    // onNewIntent; exactly one accept event must come out of the two deliveries.
    screens.last().newIntent(MaskedCallPlugin.launch(app, "connecting"))
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    assertEquals(1, events.count { it.first == "accept" })
  }

  @Test
  fun coversTheScreenAtTheEarOnlyForHandsetAudio() {
    val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    // Maximum range 5 makes a reading of 0 near and a reading of 5 far.
    val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
    sensors.addSensor(proximity)
    val screen = open("active", outgoing = true)
    val near = SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build()
    sensors.sendSensorEventToListeners(near)
    assertEquals(listOf(true), screen.shown(R.id.proximity_cover))
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(5f)).build())
    assertEquals(listOf(false), screen.shown(R.id.proximity_cover))
    // Switching to speaker takes audio off the handset, after which a near reading no longer shows
    // the cover.
    screen.tap(R.id.btn_speaker)
    sensors.sendSensorEventToListeners(near)
    assertEquals(listOf(false), screen.shown(R.id.proximity_cover))
  }
}
