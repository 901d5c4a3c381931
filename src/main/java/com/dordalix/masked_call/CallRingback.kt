package com.dordalix.masked_call

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * Local ringback for outgoing calls: plays while an outgoing call is ringing
 * or connecting and the remote side has not answered; stops otherwise.
 *
 * Pattern: 2s tone in a 6s cycle.
 */
object CallRingback {
  /**
   * Pulses are posted to, and removed from, the main looper.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * A 2000 ms tone starts each 6000 ms cycle, leaving 4000 ms of silence.
   */
  private const val CYCLE_MS = 6000L // 2s on / 4s off
  private const val TONE_MS = 2000L

  private var playing = false
  private var tone: ToneGenerator? = null

  /** Starts or stops the ringback from the current call state. */
  fun sync() {
    val wanted = CallStore.outgoing && !CallStore.remoteAnswered &&
        (CallStore.phase == "ringing" || CallStore.phase == "connecting")
    if (wanted) start() else stop()
  }

  fun start() {
    if (playing) return
    playing = true
    // Both streams failed to open. Reset the flag so a later start() can try again.
    if (openTone() == null) { playing = false; return }
    pulse.run()
  }

  fun stop() {
    // Also proceeds when a generator is open but not playing, so it still gets released.
    if (!playing && tone == null) return
    playing = false
    // Remove the pending pulse first, so it cannot reopen a generator after release.
    main.removeCallbacks(pulse)
    try { tone?.stopTone() } catch (_: Exception) {}
    try { tone?.release() } catch (_: Exception) {}
    tone = null
  }

  /** One tone per cycle; a failing generator is released and reopened. */
  private val pulse = object : Runnable {
    override fun run() {
      if (!playing) return
      try {
        // If no generator can be opened, this returns without rescheduling, which ends the cycle.
        val g = tone ?: (openTone() ?: return)
        g.startTone(ToneGenerator.TONE_SUP_RINGTONE, TONE_MS.toInt())
      } catch (_: Exception) {
        try { tone?.release() } catch (_: Exception) {}
        tone = null
        val g = openTone()
        g?.startTone(ToneGenerator.TONE_SUP_RINGTONE, TONE_MS.toInt())
      }
      main.postDelayed(this, CYCLE_MS)
    }
  }

  private fun openTone(): ToneGenerator? {
    tone?.let { return it }
    try {
      // Volume on ToneGenerator's 0–100 scale.
      tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
    } catch (_: Exception) {
      // Voice-call stream unavailable: fall back to the music stream.
      try { tone = ToneGenerator(AudioManager.STREAM_MUSIC, 80) } catch (_: Exception) {}
    }
    return tone
  }
}
