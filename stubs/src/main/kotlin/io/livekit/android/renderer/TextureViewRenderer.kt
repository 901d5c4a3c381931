// Stand-in for the LiveKit Android SDK (io.livekit.android.renderer), which needs native WebRTC: no frames are ever drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    internal fun init() {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    /** Nothing has been drawn, so there is nothing to clear. */
    fun clearImage() {}

    fun release() {}
}
