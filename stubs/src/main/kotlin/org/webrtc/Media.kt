// Stand-in for Android's WebRTC (org.webrtc), which is served only as native code that no JVM here loads: same package, class and member names as the real API, tracks and a two-camera device that yield no frames.
package org.webrtc

import android.content.Context
import android.view.SurfaceView
import kotlin.concurrent.thread

abstract class MediaStreamTrack internal constructor(private val trackId: String, internal val kind: String) {
    @Volatile private var on = true
    @Volatile private var disposed = false

    internal fun alive() = check(!disposed) { "MediaStreamTrack has been disposed." }

    fun id(): String {
        alive()
        return trackId
    }

    fun enabled(): Boolean {
        alive()
        return on
    }

    fun setEnabled(enable: Boolean): Boolean {
        alive()
        on = enable
        return true
    }

    open fun dispose() {
        disposed = true
    }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)

/** No frames flow, so a sink is never called. */
class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    fun addSink(sink: VideoSink) = alive()

    fun removeSink(sink: VideoSink) = alive()
}

interface VideoSink

open class MediaSource internal constructor() {
    /**
     * Does nothing here, whereas the real MediaSource.dispose frees the native source.
     */
    fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver = object : CapturerObserver {}
}

interface CapturerObserver

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

/** A back camera "0" and a front camera "1", as most phones number them. */
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> get() = arrayOf("0", "1")

    fun isFrontFacing(deviceName: String) = deviceName == "1"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Camera2Capturer(deviceName)
}

class Camera2Capturer internal constructor(@Volatile private var camera: String) : CameraVideoCapturer {
    @Volatile private var running = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {}

    /**
     * Only marks the capturer as running; the real Camera2Capturer opens the camera and feeds
     * frames to the observer given to initialize, while here nothing is produced.
     */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        running = true
    }

    override fun stopCapture() {
        running = false
    }

    override fun dispose() {
        running = false
    }

    /** Goes to the other camera and reports on the camera thread, as the real capturer does. */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val wasRunning = running
        thread(name = "CameraThread", isDaemon = true) {
            if (!wasRunning) {
                switchEventsHandler?.onCameraSwitchError("switchCamera: camera is not running.")
            } else {
                camera = if (camera == "1") "0" else "1"
                switchEventsHandler?.onCameraSwitchDone(camera == "1")
            }
        }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        /**
         * The thread name and EGL context are ignored and no thread is started, unlike the real
         * helper, which creates its own thread with that name.
         */
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) :
    VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

class RendererCommon private constructor() {
    interface RendererEvents

    enum class ScalingType { SCALE_ASPECT_FILL }
}

/** A plain SurfaceView: nothing is ever drawn on it. */
open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setMirror(mirror: Boolean) {}

    fun clearImage() {}

    fun release() {}
}
