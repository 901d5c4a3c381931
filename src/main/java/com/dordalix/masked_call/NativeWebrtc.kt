package com.dordalix.masked_call

import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC side of NativeSipEngine: one peer per call with the microphone and an optional camera.
 * Called on SipWorker; the SDP steps block until their callbacks, for a few seconds at most.
 */
class NativeWebrtc(context: Context) {
    private val ctx = context.applicationContext
    private val factory: PeerConnectionFactory
    private var iceServers = listOf<PeerConnection.IceServer>()
    private var onMediaUp: (() -> Unit)? = null
    private var onRemoteVideo: ((Boolean) -> Unit)? = null
    private var onIceFailed: (() -> Unit)? = null

    private var peer: PeerConnection? = null
    // Callbacks of an older peer carry an older number and are dropped.
    @Volatile private var peerGen = 0
    @Volatile private var gathered = CountDownLatch(1)
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSender: RtpSender? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textures: SurfaceTextureHelper? = null

    @Volatile var localVideo: VideoTrack? = null; private set
    @Volatile var remoteVideo: VideoTrack? = null; private set
    @Volatile var usingFront = true; private set
    @Volatile var mediaIsUp = false; private set

    init {
        val egl = rendererEgl(ctx)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl))
            .createPeerConnectionFactory()
    }

    /** Entries as saved: urls (one or a list), username, credential. */
    fun configureIce(servers: List<Map<String, Any?>>) {
        iceServers = servers.mapNotNull { s ->
            val urls = when (val u = s["urls"]) {
                is List<*> -> u.mapNotNull { it?.toString() }
                null -> emptyList()
                else -> listOf(u.toString())
            }
            if (urls.isEmpty()) return@mapNotNull null
            PeerConnection.IceServer.builder(urls)
                .setUsername(s["username"]?.toString() ?: "")
                .setPassword(s["credential"]?.toString() ?: "")
                .createIceServer()
        }
    }

    fun setOnMediaUp(cb: () -> Unit) { onMediaUp = cb }

    fun setOnRemoteVideo(cb: (Boolean) -> Unit) { onRemoteVideo = cb }

    fun setOnIceFailed(cb: () -> Unit) { onIceFailed = cb }

    /** The call's peer with the microphone track; an existing peer is kept. */
    fun createPeer(): Boolean {
        if (peer != null) return true
        return try {
            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            gathered = CountDownLatch(1)
            val pc = factory.createPeerConnection(config, observer(++peerGen)) ?: return false
            val source = factory.createAudioSource(MediaConstraints())
            val track = factory.createAudioTrack("audio-${UUID.randomUUID()}", source)
            pc.addTrack(track, listOf(STREAM))
            audioSource = source
            audioTrack = track
            peer = pc
            true
        } catch (e: Throwable) {
            Log.e(TAG, "createPeer", e)
            false
        }
    }

    fun createOffer(): String? {
        val pc = peer ?: return null
        return create(pc, offer = true)?.let { setLocal(pc, it) }
    }

    /** Sets the remote offer, then creates and sets the local answer. */
    fun createAnswer(offer: String): String? {
        val pc = peer ?: return null
        if (!setRemote(pc, SessionDescription(SessionDescription.Type.OFFER, offer))) return null
        return create(pc, offer = false)?.let { setLocal(pc, it) }
    }

    fun applyAnswer(sdp: String) {
        val pc = peer ?: return
        setRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /** A re-INVITE's offer is answered like the first one. */
    fun applyRemoteOffer(offer: String): String? = createAnswer(offer)

    /** The peer's senders already carry the camera state, so a fresh offer has it. */
    fun offerWithVideo(): String? = createOffer()

    fun isRedundantRemote(offer: String): Boolean {
        val current = peer?.remoteDescription?.description ?: return false
        return SipPacket.mediaFingerprint(current) == SipPacket.mediaFingerprint(offer)
    }

    fun localSdp(): String? = peer?.localDescription?.description

    /** Camera capture into a video track sent on the peer; false without a peer or a camera. */
    fun startVideo(front: Boolean): Boolean {
        val pc = peer ?: return false
        if (localVideo != null) return true
        return try {
            val cams = Camera2Enumerator(ctx)
            val names = cams.deviceNames
            val name = names.firstOrNull { cams.isFrontFacing(it) == front } ?: names.firstOrNull() ?: return false
            val cap = cams.createCapturer(name, null)
            capturer = cap
            val helper = SurfaceTextureHelper.create("masked-camera", rendererEgl(ctx))
            textures = helper
            val source = factory.createVideoSource(false)
            videoSource = source
            cap.initialize(helper, ctx, source.capturerObserver)
            cap.startCapture(1280, 720, 30)
            val track = factory.createVideoTrack("video-${UUID.randomUUID()}", source)
            val sender = videoSender
            if (sender == null) {
                videoSender = pc.addTrack(track, listOf(STREAM))
            } else {
                // A transceiver that has sent is not reused by addTrack, so the same m-line is
                // switched back on; a second m=video would hide the video from SipPacket.
                sender.setTrack(track, false)
                pc.transceivers.firstOrNull { it.sender.id() == sender.id() }
                    ?.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            }
            usingFront = cams.isFrontFacing(name)
            localVideo = track
            true
        } catch (e: Throwable) {
            Log.e(TAG, "startVideo", e)
            stopVideo()
            false
        }
    }

    fun stopVideo() {
        val track = localVideo
        // Cleared first, so the UI no longer binds a track that is going away.
        localVideo = null
        val pc = peer
        val sender = videoSender
        if (track != null && pc != null && sender != null) pc.removeTrack(sender)
        capturer?.let { cap ->
            try { cap.stopCapture() } catch (_: InterruptedException) {}
            cap.dispose()
        }
        capturer = null
        textures?.dispose()
        textures = null
        track?.dispose()
        videoSource?.dispose()
        videoSource = null
    }

    /** Waits for the camera thread's report, so usingFront is current on return. */
    fun switchCamera() {
        val cap = capturer ?: return
        val done = CountDownLatch(1)
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                usingFront = isFrontCamera
                done.countDown()
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                Log.w(TAG, "switchCamera: $errorDescription")
                done.countDown()
            }
        })
        done.await(WAIT_S, TimeUnit.SECONDS)
    }

    /** Posted to SipWorker, so it never meets a track being disposed there. */
    fun mute(muted: Boolean) {
        SipWorker.run { audioTrack?.setEnabled(!muted) }
    }

    /** The call's peer, tracks and camera go; the factory stays for the next call. */
    fun closePeer() {
        peerGen++
        val pc = peer
        peer = null
        mediaIsUp = false
        remoteVideo = null
        pc?.dispose()
        stopVideo()
        videoSender = null
        audioTrack?.dispose()
        audioTrack = null
        audioSource?.dispose()
        audioSource = null
    }

    fun release() {
        closePeer()
        factory.dispose()
    }

    private fun observer(gen: Int) = object : PeerConnection.Observer {
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            if (gen != peerGen) return
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> if (!mediaIsUp) {
                    mediaIsUp = true
                    onMediaUp?.invoke()
                }
                PeerConnection.IceConnectionState.FAILED -> onIceFailed?.invoke()
                else -> {}
            }
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
            if (gen == peerGen && newState == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            val track = receiver.track() as? VideoTrack ?: return
            if (gen != peerGen) return
            remoteVideo = track
            onRemoteVideo?.invoke(true)
        }

        override fun onRemoveTrack(receiver: RtpReceiver) {
            if (gen != peerGen || receiver.track() !is VideoTrack) return
            remoteVideo = null
            onRemoteVideo?.invoke(false)
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private fun create(pc: PeerConnection, offer: Boolean): SessionDescription? {
        val wait = SdpWait()
        if (offer) pc.createOffer(wait, MediaConstraints()) else pc.createAnswer(wait, MediaConstraints())
        return if (wait.await()) wait.sdp else null
    }

    /** SIP sends no trickled candidates, so the SDP is read once gathering is done (bounded). */
    private fun setLocal(pc: PeerConnection, sdp: SessionDescription): String? {
        val wait = SdpWait()
        pc.setLocalDescription(wait, sdp)
        if (!wait.await()) return null
        gathered.await(GATHER_S, TimeUnit.SECONDS)
        return pc.localDescription?.description
    }

    private fun setRemote(pc: PeerConnection, sdp: SessionDescription): Boolean {
        val wait = SdpWait()
        pc.setRemoteDescription(wait, sdp)
        return wait.await()
    }

    /** One SDP step's result, awaited on the caller's thread. */
    private class SdpWait : SdpObserver {
        private val done = CountDownLatch(1)
        @Volatile var sdp: SessionDescription? = null
        @Volatile private var ok = false

        override fun onCreateSuccess(sdp: SessionDescription) {
            this.sdp = sdp
            ok = true
            done.countDown()
        }

        override fun onSetSuccess() {
            ok = true
            done.countDown()
        }

        override fun onCreateFailure(error: String?) {
            Log.w(TAG, "sdp create failed: $error")
            done.countDown()
        }

        override fun onSetFailure(error: String?) {
            Log.w(TAG, "sdp set failed: $error")
            done.countDown()
        }

        fun await(): Boolean = done.await(WAIT_S, TimeUnit.SECONDS) && ok
    }

    companion object {
        private const val TAG = "MaskedCallRtc"
        private const val STREAM = "masked-call"
        private const val WAIT_S = 5L
        private const val GATHER_S = 3L
        private var egl: EglBase? = null
        private var initialized = false

        /**
         * The process's one EglBase, shared by the codecs, the camera and CallVideo's renderers.
         * The native library is initialized here first, as both the factory and the views need it.
         */
        @Synchronized
        fun rendererEgl(context: Context): EglBase.Context {
            if (!initialized) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                        .createInitializationOptions(),
                )
                initialized = true
            }
            return (egl ?: EglBase.create().also { egl = it }).eglBaseContext
        }
    }
}
