/*
 * Keeps one process-wide call audio session. start requests voice-communication focus, registers a
 * device callback and applies the route, and stop reverses these. applyRoute reads
 * CallStore.speaker, sets communication mode and picks speaker or earpiece. It then records
 * CallStore.audioRoute and notifies LiveKitEngine, CallRingback and CallActivity. The started flag
 * and stored context are shared with the delayed runnable and the device callback, so both do
 * nothing once stop clears started.
 */
package com.dordalix.masked_call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Centralized audio control: owns the communication mode, speaker
 * routing (Android 12+ setCommunicationDevice), and re-applies the route
 * when an audio device connects/disconnects (BT headset, wired).
 * Every route change here ends in applyRoute().
 */
object CallAudio {
  /**
   * Application context stored by start so the runnable and the device callback, which get no
   * context of their own, can call applyRoute.
   */
  private var app: Context? = null
  /**
   * Set only on API 26+; stop needs this same request object to abandon focus.
   */
  private var focus: AudioFocusRequest? = null
  /**
   * watchDevices unregisters the previous callback before registering a new one, so repeated start
   * calls do not stack callbacks.
   */
  private var devices: AudioDeviceCallback? = null
  private val main = Handler(Looper.getMainLooper())
  // Re-applied shortly after start so the route holds once the media session settles.
  private val reapply = Runnable { app?.takeIf { started }?.let { applyRoute(it) } }

  /** True while a call audio session is active; gates route re-application. */
  var started = false

  /**
   * started is set before the AudioManager lookup, so if no AudioManager is found it returns with
   * started true but without focus, callback or route.
   */
  fun start(context: Context) {
    app = context.applicationContext
    started = true
    val am = audioManager(context) ?: return
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        // The result of requestAudioFocus is ignored, and with delayed gain off a refused request
        // is not granted later.
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          .setAcceptsDelayedFocusGain(false)
          .build()
        focus = req
        am.requestAudioFocus(req)
      } else {
        @Suppress("DEPRECATION")
        am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
      }
    } catch (_: Exception) {
      // best-effort
    }
    watchDevices(am)
    applyRoute(context)
    // Drops re-applies queued by an earlier start, then re-asserts the route at 250 ms and 800 ms;
    // each run does nothing if stop ran first.
    main.removeCallbacks(reapply)
    main.postDelayed(reapply, 250L)
    main.postDelayed(reapply, 800L)
  }

  /**
   * The speaker choice comes from CallStore.speaker, not from an argument.
   */
  fun applySpeaker(context: Context) {
    applyRoute(context)
  }

  /** Re-assert mode + preferred communication device from CallStore. */
  fun applyRoute(context: Context) {
    // Callbacks or runnables that fire after stop return here and do not restore communication
    // mode.
    if (!started) return
    val am = audioManager(context) ?: return
    // Read once, so the device choice, speakerphone flag, audioRoute and engine all see the same
    // value in one pass.
    val speaker = CallStore.speaker
    try {
      @Suppress("DEPRECATION")
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    } catch (_: Exception) {}
    // Speaker on: built-in speaker. Speaker off: built-in earpiece if
    // available, otherwise let the system choose.
    if (Build.VERSION.SDK_INT >= 31) {
      if (speaker) {
        // If no built-in speaker is listed, the previously set communication device stays in
        // place.
        val dev = am.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        try { if (dev != null) am.setCommunicationDevice(dev) } catch (e: Exception) {}
      } else {
        val earpiece = am.availableCommunicationDevices.firstOrNull {
          it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
        if (earpiece != null) {
          try { am.setCommunicationDevice(earpiece) } catch (e: Exception) {}
        } else {
          // Clearing hands the choice back to the system, which can then pick a connected headset.
          try { am.clearCommunicationDevice() } catch (e: Exception) {}
        }
      }
    }
    // The speakerphone flag is set on every API level, besides the device choice on 31+.
    @Suppress("DEPRECATION")
    try {
      am.isSpeakerphoneOn = speaker
    } catch (_: Exception) {}
    // Records the requested route, not the device picked: with speaker off and no earpiece it is
    // still "earpiece".
    CallStore.audioRoute = if (speaker) "speaker" else "earpiece"
    // The UI refresh comes last so it reads the updated audioRoute.
    LiveKitEngine.applySpeaker(speaker)
    // Let the ringback follow the new output device.
    CallRingback.sync()
    CallActivity.refresh()
  }

  fun stop(context: Context?) {
    // Cleared first so callbacks or runnables firing during teardown return early.
    started = false
    main.removeCallbacks(reapply)
    // With a null context it falls back to the context stored by start.
    val am = context?.let { audioManager(it) } ?: app?.let { audioManager(it) }
    devices?.let { runCatching { am?.unregisterAudioDeviceCallback(it) } }
    devices = null
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        focus?.let { am?.abandonAudioFocusRequest(it) }
      } else {
        @Suppress("DEPRECATION")
        am?.abandonAudioFocus(null)
      }
    } catch (_: Exception) {}
    focus = null
    try { if (Build.VERSION.SDK_INT >= 31) am?.clearCommunicationDevice() } catch (_: Exception) {}
    @Suppress("DEPRECATION")
    try {
      am?.isSpeakerphoneOn = false
      am?.mode = AudioManager.MODE_NORMAL
    } catch (_: Exception) {}
    // Reset regardless of whether the calls above succeeded.
    CallStore.audioRoute = "earpiece"
  }

  /**
   * Any added or removed device re-runs applyRoute on the main thread while a session is active.
   */
  private fun watchDevices(am: AudioManager) {
    devices?.let { runCatching { am.unregisterAudioDeviceCallback(it) } }
    val cb = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        if (started) app?.let { applyRoute(it) }
      }

      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        if (started) app?.let { applyRoute(it) }
      }
    }
    devices = cb
    runCatching { am.registerAudioDeviceCallback(cb, main) }
  }

  /**
   * A service that is not an AudioManager gives null, and callers then return without acting.
   */
  private fun audioManager(context: Context) =
    context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}
