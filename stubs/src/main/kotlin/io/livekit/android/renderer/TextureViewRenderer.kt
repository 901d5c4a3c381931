// Stand-in for the LiveKit Android SDK (io.livekit.android.renderer), which needs native WebRTC: no frames are ever drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    private var initialized = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    private var mirror = false

    internal fun init() {
        initialized = true
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    /** Nothing has been drawn, so there is nothing to clear. */
    fun clearImage() {}

    fun release() {
        initialized = false
    }
}
