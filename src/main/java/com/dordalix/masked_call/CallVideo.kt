/*
 * Shows native call video in two renderer slots, a full main view and a picture-in-picture view,
 * and hands both hosts to LiveKitVideo whenever a LiveKit call is active. sync picks the enabled
 * local and remote tracks, builds and attaches both renderers once through ensureViews, then calls
 * bindView for each slot. bindView skips slots whose binding key is unchanged, and attachSink or
 * unbindView move sinks on SipWorker. The object's fields hold this state across calls, and
 * release resets it and frees the renderers on the main thread.
 */
package com.dordalix.masked_call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Binds the native WebRTC local/remote tracks to SurfaceViewRenderers.
// Sink add/remove runs on SipWorker.

object CallVideo {
  private var mainView: SurfaceViewRenderer? = null
  private var pipView: SurfaceViewRenderer? = null
  private var mainTrack: VideoTrack? = null
  private var pipTrack: VideoTrack? = null
  /**
   * Binding key last attached to each slot; empty means nothing is bound, and rebind clears it to
   * force the next bindView through.
   */
  private var mainBound = ""
  private var pipBound = ""
  /**
   * Set only after both renderers exist and sit in their hosts; release clears it so the next sync
   * builds new ones.
   */
  private var inited = false

  fun sync(activity: CallActivity, mainHost: FrameLayout, pipHost: FrameLayout) {
    try {
      // A track that exists but is switched off counts as absent: local needs CallStore.videoOn
      // and remote needs remoteHasVideo.
      val local = NativeSipEngine.localVideo?.takeIf { CallStore.videoOn }
      val remote = NativeSipEngine.remoteVideo?.takeIf { CallStore.remoteHasVideo }
      // Checked before any native view is touched, so while LiveKit is in a call it alone manages
      // both hosts.
      if (LiveKitEngine.inCall) {
        LiveKitVideo.sync(activity, mainHost, pipHost)
        return
      }
      if (local == null && remote == null) {
        CallStore.localOnMain = false
        detach()
        mainHost.visibility = View.GONE
        pipHost.visibility = View.GONE
        return
      }
      val hasPip = local != null && remote != null
      // With a single track, localOnMain follows it: only local gives true, only remote gives
      // false. With both tracks, the user's choice is kept.
      if (!hasPip) CallStore.localOnMain = local != null

      // If no EGL context is available, no renderers are made; bindView then returns early and the
      // hosts are shown empty.
      ensureViews(activity, mainHost, pipHost)
      // Remote on the main view unless the user moved local there.
      val swapped = remote != null && !CallStore.localOnMain

      mainHost.visibility = View.VISIBLE
      pipHost.visibility = if (hasPip) View.VISIBLE else View.GONE
      if (!hasPip) {
        // A single track always goes to the main slot and the pip slot is unbound; isLocal drives
        // mirroring.
        bindView(true, local ?: remote, local != null)
        bindView(false, null, false)
      } else if (swapped) {
        // Remote fills the main view and local goes to the pip view.
        bindView(false, local, true)
        bindView(true, remote, false)
      } else {
        bindView(true, local, true)
        bindView(false, remote, false)
      }
    } catch (_: Throwable) {
    }
  }

  /**
   * All fields are cleared at once so a following sync starts fresh, while sink removal and
   * renderer release use the captured locals later on the main thread.
   */
  fun release() {
    val mt = mainTrack
    val pt = pipTrack
    mainTrack = null
    pipTrack = null
    mainBound = ""
    pipBound = ""
    inited = false
    val v = mainView
    val p = pipView
    mainView = null
    pipView = null
    try {
      (v?.parent as? ViewGroup)?.removeView(v)
      (p?.parent as? ViewGroup)?.removeView(p)
    } catch (_: Throwable) {
    }
    // The renderers leave their tracks, then are released on the main thread after they leave the
    // hierarchy.
    Handler(Looper.getMainLooper()).post {
      try { if (v != null) mt?.removeSink(v) } catch (_: Throwable) {}
      try { if (p != null) pt?.removeSink(p) } catch (_: Throwable) {}
      try { v?.release() } catch (_: Throwable) {}
      try { p?.release() } catch (_: Throwable) {}
    }
  }

  private fun ensureViews(activity: CallActivity, mainHost: FrameLayout, pipHost: FrameLayout) {
    // The EGL context is looked up only when a renderer is missing.
    if (inited && mainView != null && pipView != null) return
    val egl = eglContext(activity) ?: return

    mainView = SurfaceViewRenderer(activity).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      init(egl, null)
      setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
      setEnableHardwareScaler(true)
    }
    pipView = SurfaceViewRenderer(activity).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      init(egl, null)
      setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
      // Keeps the pip surface drawn above the main surface.
      setZOrderMediaOverlay(true)
      setMirror(CallStore.usingFrontCamera)
    }
    // Index 0 puts the renderer below any other children of the host.
    if (mainView!!.parent == null) mainHost.addView(mainView, 0)
    if (pipView!!.parent == null) pipHost.addView(pipView, 0)
    inited = true
  }

  /**
   * Forgets binding keys so the next sync binds each view again. The bound tracks are kept, so a
   * view that gets another track leaves the old one.
   */
  fun rebind() {
    mainBound = ""
    pipBound = ""
  }

  private fun bindView(main: Boolean, track: VideoTrack?, isLocal: Boolean) {
    val view = (if (main) mainView else pipView) ?: return
    // Mirroring is set on every call, even when the track is unchanged, so a camera switch shows
    // on the next sync.
    view.setMirror(isLocal && (CallStore.usingFrontCamera || NativeSipEngine.usingFront))
    if (track == null) {
      unbindView(main)
      return
    }
    // The identity hash makes a new track object with the same id count as new, and isLocal in the
    // key rebinds a track that changes role.
    val bindKey = "native:${track.id()}:${System.identityHashCode(track)}:$isLocal"
    val alreadyBound = if (main) mainTrack === track && mainBound == bindKey
    else pipTrack === track && pipBound == bindKey
    if (alreadyBound) return
    attachSink(main, track, view, bindKey)
  }

  private fun attachSink(
    main: Boolean,
    track: VideoTrack,
    view: SurfaceViewRenderer,
    key: String,
  ) {
    // The old track is read before the fields are overwritten; the fields change now on the
    // caller's thread, while the sink changes run later on SipWorker.
    val old = if (main) mainTrack else pipTrack
    if (main) {
      mainTrack = track
      mainBound = key
    } else {
      pipTrack = track
      pipBound = key
    }
    SipWorker.run {
      // After rebind only the key differs, so old is the same track and no second sink is added or
      // removed.
      if (old !== track) {
        try {
          track.addSink(view)
        } catch (_: Throwable) {
        }
      }
      if (old != null && old !== track) {
        try {
          old.removeSink(view)
        } catch (_: Throwable) {
        }
      }
    }
  }

  private fun unbindView(main: Boolean) {
    val old = if (main) mainTrack else pipTrack
    val oldView = if (main) mainView else pipView
    if (main) {
      mainTrack = null
      mainBound = ""
    } else {
      pipTrack = null
      pipBound = ""
    }
    // Nothing is queued when the slot had neither a track nor a view.
    if (old == null && oldView == null) return
    SipWorker.run {
      if (old != null && oldView != null) {
        try {
          old.removeSink(oldView)
        } catch (_: Throwable) {
        }
      }
      // clearImage runs on the main thread after the sink is removed, blanking the last frame.
      oldView?.let { clearView ->
        Handler(Looper.getMainLooper()).post {
          try { clearView.clearImage() } catch (_: Throwable) {}
        }
      }
    }
  }

  private fun detach() {
    unbindView(true)
    unbindView(false)
  }

  private fun eglContext(ctx: Context): EglBase.Context? {
    return try {
      // Any failure gives null, which makes ensureViews skip creating renderers.
      NativeWebrtc.rendererEgl(ctx)
    } catch (_: Throwable) {
      null
    }
  }
}
