// Stand-in for the LiveKit build of WebRTC (livekit.org.webrtc), which needs native code: only the types the project names.
package livekit.org.webrtc

class PeerConnection private constructor() {
    class IceServer internal constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }
}

class RendererCommon private constructor() {
    enum class ScalingType { SCALE_ASPECT_FILL }
}

/** Receives video frames; here no frames are produced. */
interface VideoSink
