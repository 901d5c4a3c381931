/*
 * Shows the local and remote video tracks in two reused renderers, the main one and the pip one,
 * following the call state. sync reads the engine's tracks and the CallStore flags, builds the
 * renderers once through ensureViews, then calls bind for each slot. bind attaches a track only
 * when its renderer has a nonzero size, and otherwise posts CallActivity.refresh so that sync runs
 * again after layout. The fields hold each slot's view, track and ready flag, and sync, bind,
 * detach and release all share them.
 */
package com.dordalix.masked_call

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

/** Attaches local/remote WebRTC tracks to reused [TextureViewRenderer]s.
 *
 * Tracks are only attached to renderers with a non-empty surface; otherwise
 * a refresh is retried on the next layout turn.
 */
object LiveKitVideo {
  private var mainView: TextureViewRenderer? = null
  private var pipView: TextureViewRenderer? = null
  private var mainTrack: VideoTrack? = null
  private var pipTrack: VideoTrack? = null
  private var mainReady = false
  private var pipReady = false
  private var inited = false

  /** Central state sync — safe to call repeatedly. */
  fun sync(activity: CallActivity, mainHost: FrameLayout, pipHost: FrameLayout) {
    try {
      // A track counts only while its CallStore flag is set. If the flag is off, takeIf gives null
      // and the track is treated as absent.
      val local = LiveKitEngine.localVideo?.takeIf { CallStore.videoOn }
      val remote = LiveKitEngine.remoteVideo?.takeIf { CallStore.remoteHasVideo }
      if (local == null && remote == null) {
        CallStore.localOnMain = false
        detach()
        mainHost.visibility = View.GONE
        pipHost.visibility = View.GONE
        return
      }
      // When only one track exists, localOnMain is forced to say whether that track is local. When
      // both exist, the stored value decides which track goes on main.
      val both = local != null && remote != null
      if (!both) {
        CallStore.localOnMain = local != null
      }
      ensureViews(activity, mainHost, pipHost)
      val remoteOnMain = remote != null && !CallStore.localOnMain
      mainHost.visibility = View.VISIBLE
      pipHost.visibility = if (both) View.VISIBLE else View.GONE

      if (!both) {
        bind(true, local ?: remote, local != null)
        bind(false, null, false)
        return
      }

      // Example: both tracks are present and localOnMain is false. The remote track moves to main
      // only once pip has a size and already holds the local track. Until then the local track is
      // shown on main as well.
      val pipSized = (pipView?.width ?: 0) > 0 && (pipView?.height ?: 0) > 0
      if (remoteOnMain) {
        bind(false, local, true)
        if (pipSized && pipTrack === local) {
          bind(true, remote, false)
        } else {
          bind(true, local, true)
          // PiP is not ready yet: keep the local track on main for now and
          // request one more layout pass.
          pipHost.post { CallActivity.refresh() }
        }
      } else {
        // The remote track goes to pip in both branches. If main has not taken the local track
        // yet, for instance because its size is zero, one more refresh is posted.
        bind(true, local, true)
        if (mainTrack === local) {
          bind(false, remote, false)
        } else {
          bind(false, remote, false)
          mainHost.post { CallActivity.refresh() }
        }
      }
    } catch (_: Throwable) {
    }
  }

  /**
   * Fields are reset first so that the next sync builds new renderers. The old views are then
   * taken out of their hosts.
   */
  fun release() {
    detach()
    val main = mainView
    val pip = pipView
    mainView = null
    pipView = null
    inited = false
    mainReady = false
    pipReady = false
    try {
      (main?.parent as? ViewGroup)?.removeView(main)
      (pip?.parent as? ViewGroup)?.removeView(pip)
    } catch (_: Throwable) {
    }
    // Release the renderers on a later main-loop turn.
    Handler(Looper.getMainLooper()).post {
      try {
        main?.release()
      } catch (_: Throwable) {
      }
      try {
        pip?.release()
      } catch (_: Throwable) {
      }
    }
  }

  private fun ensureViews(activity: CallActivity, mainHost: FrameLayout, pipHost: FrameLayout) {
    // With no room this returns without creating views, so mainView stays null and every bind call
    // does nothing.
    if (inited && mainView != null && pipView != null) return
    val room = LiveKitEngine.room ?: return
    fun make(): TextureViewRenderer = TextureViewRenderer(activity).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    }
    val main = make()
    val pip = make()
    room.initVideoRenderer(main)
    room.initVideoRenderer(pip)
    main.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    pip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    // Index 0 places the renderer below any children the host already has.
    if (main.parent == null) mainHost.addView(main, 0)
    if (pip.parent == null) pipHost.addView(pip, 0)
    mainView = main
    pipView = pip
    inited = true
  }

  /**
   * A null track empties the slot and clears its ready flag. Mirroring is set on every call, and
   * only local tracks are mirrored, when either front-camera flag is set.
   */
  private fun bind(main: Boolean, track: VideoTrack?, isLocal: Boolean) {
    val r = if (main) mainView else pipView
    if (r == null) return
    r.setMirror(isLocal && (CallStore.usingFrontCamera || LiveKitEngine.usingFront))
    val cur = if (main) mainTrack else pipTrack
    if (track == null) {
      try { cur?.removeRenderer(r) } catch (_: Throwable) {}
      try { r.clearImage() } catch (_: Throwable) {}
      if (main) { mainTrack = null; mainReady = false } else { pipTrack = null; pipReady = false }
      return
    }
    val sized = r.width > 0 && r.height > 0
    val ready = if (main) mainReady else pipReady
    if (cur === track && sized && ready) return
    if (!sized) {
      // The surface has no size yet; don't add it as a sink now and retry
      // after the next layout pass.
      r.post { CallActivity.refresh() }
      return
    }
    try {
      // The renderer is added to the new track before it is removed from the old one. The ready
      // flag is set only after addRenderer succeeds.
      if (cur !== track) track.addRenderer(r)
      r.invalidate()
    } catch (_: Throwable) {
      // Binding failed; retry after the next layout pass.
      r.post { CallActivity.refresh() }
      return
    }
    if (cur != null && cur !== track) {
      try { cur.removeRenderer(r) } catch (_: Throwable) {}
    }
    if (main) { mainTrack = track; mainReady = true } else { pipTrack = track; pipReady = true }
  }

  private fun detach() {
    // Each step is guarded separately so that one failure does not skip the rest. The views stay
    // in their hosts for reuse.
    try { mainTrack?.let { t -> mainView?.let { t.removeRenderer(it) } } } catch (_: Throwable) {}
    try { pipTrack?.let { t -> pipView?.let { t.removeRenderer(it) } } } catch (_: Throwable) {}
    try { mainView?.clearImage() } catch (_: Throwable) {}
    try { pipView?.clearImage() } catch (_: Throwable) {}
    mainTrack = null; pipTrack = null; mainReady = false; pipReady = false
  }
}
