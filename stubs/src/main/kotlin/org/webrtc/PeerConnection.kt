// Stand-in for Android's WebRTC (org.webrtc), which is served only as native code that no JVM here loads: same package, class and member names as the real API, SDP computed from the tracks, no media.
package org.webrtc

import android.content.Context
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class PeerConnectionFactory private constructor() {
    // One signaling thread per factory, like the real one: every observer of its peers is called there.
    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling_thread").apply { isDaemon = true } }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        /**
         * The factory is dropped: the SDP written below always offers VP8 and Opus/PCMU, whereas
         * the real builder hands its factories to the connection to choose the codecs.
         */
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this

        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory()
        }
    }

    /**
     * rtcConfig, ICE servers included, is ignored here; the real factory builds the connection
     * from that configuration and gathers candidates through those servers.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(signaling, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        @Volatile private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic fun builder() = Builder()
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints

class IceCandidate private constructor()

class MediaStream internal constructor()

class DataChannel private constructor()

class RtpSender internal constructor() {
    private val senderId = UUID.randomUUID().toString()
    internal val ssrc = Random.nextLong(1, 0xffffffffL)
    internal var streamIds = listOf<String>()
    internal var track: MediaStreamTrack? = null

    fun id() = senderId

    /**
     * takeOwnership is ignored, so a replaced track is never disposed here, unlike the real
     * sender, which disposes a track it owns when a new one is set.
     */
    fun setTrack(track: MediaStreamTrack?, takeOwnership: Boolean): Boolean {
        this.track = track
        return true
    }
}

class RtpReceiver internal constructor(private val remote: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = remote
}

/** One m-line; kinds other than audio and video are only kept as rejected lines ([rejected]). */
class RtpTransceiver internal constructor(
    internal val kind: String,
    internal var dir: RtpTransceiverDirection,
    internal val rejected: String? = null,
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    val sender = RtpSender()
    internal val receiver by lazy {
        val id = UUID.randomUUID().toString()
        RtpReceiver(if (kind == MediaStreamTrack.VIDEO_TRACK_KIND) VideoTrack(id) else AudioTrack(id))
    }
    internal var mid: String? = null
    internal var sent = false
    internal var remoteSends = false

    internal val sends get() = (dir == RtpTransceiverDirection.SEND_RECV || dir == RtpTransceiverDirection.SEND_ONLY) && sender.track != null
    internal val recvs get() = dir == RtpTransceiverDirection.SEND_RECV || dir == RtpTransceiverDirection.RECV_ONLY

    fun setDirection(direction: RtpTransceiverDirection): Boolean {
        dir = direction
        return true
    }
}

class PeerConnection internal constructor(private val signaling: ExecutorService, private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class SdpSemantics { UNIFIED_PLAN }

    class IceServer private constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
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

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {}
        fun onRemoveTrack(receiver: RtpReceiver) {}
    }

    private val ufrag = token(8)
    private val pwd = token(24)
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 0
    private val all = mutableListOf<RtpTransceiver>()
    private val mlines = mutableListOf<RtpTransceiver>()
    private var state = SignalingState.STABLE
    private var gathered = false
    private var connected = false
    // Observer calls queued by an SDP step, made before its success callback (as the real onAddTrack is).
    private val events = mutableListOf<() -> Unit>()
    @Volatile private var closed = false

    @get:Synchronized var localDescription: SessionDescription? = null; private set
    @get:Synchronized var remoteDescription: SessionDescription? = null; private set

    val transceivers: List<RtpTransceiver> @Synchronized get() = all.filter { it.rejected == null }

    /** Reuses a same-kind transceiver that never sent and has no track, as the real addTrack does. */
    @Synchronized
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        // Neither addTrack nor removeTrack calls onRenegotiationNeeded here, unlike the real
        // PeerConnection, which reports that renegotiation is needed after such a change, so
        // callers must start an offer themselves.
        check(!closed) { "C++ addTrack failed." }
        val t = all.firstOrNull { it.kind == track.kind && it.sender.track == null && !it.sent }
            ?: RtpTransceiver(track.kind, RtpTransceiver.RtpTransceiverDirection.SEND_RECV).also { all += it }
        if (t.dir == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) t.dir = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        if (t.dir == RtpTransceiver.RtpTransceiverDirection.INACTIVE) t.dir = RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
        t.sender.track = track
        t.sender.streamIds = streamIds
        return t.sender
    }

    /** The m-line stays; its direction drops the send part. */
    @Synchronized
    fun removeTrack(sender: RtpSender): Boolean {
        val t = all.firstOrNull { it.sender === sender } ?: return false
        sender.track = null
        if (t.dir == RtpTransceiver.RtpTransceiverDirection.SEND_RECV) t.dir = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
        if (t.dir == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY) t.dir = RtpTransceiver.RtpTransceiverDirection.INACTIVE
        return true
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post(observer, true) { describe(SessionDescription.Type.OFFER) }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post(observer, true) {
        check(state == SignalingState.HAVE_REMOTE_OFFER) { "PeerConnection cannot create an answer in a state other than have-remote-offer." }
        describe(SessionDescription.Type.ANSWER)
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post(observer, false) {
        // The new state is never passed to onSignalingChange here, whereas the real connection
        // reports each change of signaling state to its observer.
        state = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)
        localDescription = sdp
        if (!gathered) {
            gathered = true
            // Gathering is reported complete at once, with no onIceCandidate calls, whereas the
            // real connection reports each gathered candidate before it reports COMPLETE.
            later { this.observer.onIceGatheringChange(IceGatheringState.COMPLETE) }
        }
        connectIfReady()
        null
    }

    /** Any parseable SDP is taken, plain RTP included; tracks come and go with what it sends. */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post(observer, false) {
        check(sdp.description.trimStart().startsWith("v=")) { "Failed to parse SessionDescription." }
        state = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)
        val (session, sections) = parse(sdp.description)
        sections.forEachIndexed { i, sec ->
            val t = mlines.getOrNull(i) ?: if (sdp.type == SessionDescription.Type.OFFER) associate(i, sec) else return@forEachIndexed
            if (t.rejected != null) return@forEachIndexed
            val sends = direction(sec, session) in SENDING && sec.any { it.startsWith("a=ssrc:") } &&
                sec.any { it.startsWith("a=msid:") || " msid:" in it }
            if (sends != t.remoteSends) {
                t.remoteSends = sends
                events.add { if (sends) this.observer.onAddTrack(t.receiver, arrayOf(MediaStream())) else this.observer.onRemoveTrack(t.receiver) }
            }
        }
        remoteDescription = sdp
        connectIfReady()
        null
    }

    fun close() {
        closed = true
        synchronized(this) { state = SignalingState.CLOSED }
    }

    fun dispose() {
        close()
        synchronized(this) { all.filter { it.rejected == null }.forEach { it.receiver.track()?.dispose() } }
    }

    /** Runs [work] on the signaling thread and reports to [sdpObserver] there; a thrown check is the failure. */
    private fun post(sdpObserver: SdpObserver, create: Boolean, work: () -> SessionDescription?) = signaling.execute {
        val result = runCatching { synchronized(this) { check(!closed) { "PeerConnection is closed." }; work() } }
        synchronized(this) { events.toList().also { events.clear() } }.forEach { it() }
        val error = result.exceptionOrNull()?.let { it.message ?: it.toString() }
        when {
            error != null && create -> sdpObserver.onCreateFailure(error)
            error != null -> sdpObserver.onSetFailure(error)
            create -> sdpObserver.onCreateSuccess(result.getOrThrow()!!)
            else -> sdpObserver.onSetSuccess()
        }
    }

    /** Queued behind the running step, so it comes after that step's callback. */
    private fun later(call: () -> Unit) = signaling.execute { if (!closed) call() }

    private fun next(type: SessionDescription.Type, offered: SignalingState, answered: SignalingState): SignalingState = when {
        type == SessionDescription.Type.OFFER && (state == SignalingState.STABLE || state == offered) -> offered
        type == SessionDescription.Type.ANSWER && state == answered -> SignalingState.STABLE
        else -> error("Called in wrong state: $state")
    }

    private fun connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) return
        connected = true
        // CONNECTED is reported as soon as both descriptions are set, with no CHECKING state and
        // no ICE checks, unlike the real connection, which reaches CONNECTED only after its ICE
        // checks succeed.
        later { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
    }

    /** A remote offer's m-line takes an unplaced local transceiver of its kind, or a new receive-only one. */
    private fun associate(index: Int, sec: List<String>): RtpTransceiver {
        val m = sec[0].removePrefix("m=").split(" ")
        val kind = m[0]
        val t = if (kind != MediaStreamTrack.AUDIO_TRACK_KIND && kind != MediaStreamTrack.VIDEO_TRACK_KIND) {
            RtpTransceiver(kind, RtpTransceiver.RtpTransceiverDirection.INACTIVE, m.drop(2).joinToString(" "))
        } else {
            all.firstOrNull { it.mid == null && it.kind == kind }
                ?: RtpTransceiver(kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        }
        if (t !in all) all += t
        t.mid = sec.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: index.toString()
        mlines += t
        return t
    }

    /** An offer lists every m-line; an answer mirrors the remote offer's lines, in its order. */
    private fun describe(type: SessionDescription.Type): SessionDescription {
        val offer = type == SessionDescription.Type.OFFER
        val remote = if (offer) null else parse(remoteDescription!!.description)
        if (offer) all.filter { it.mid == null }.forEach { it.mid = mlines.size.toString(); mlines += it }
        val sb = StringBuilder("v=0\r\no=- $sessionId ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        val count = remote?.second?.size ?: mlines.size
        for (i in 0 until minOf(count, mlines.size)) {
            val t = mlines[i]
            val sec = remote?.second?.get(i)
            val m = sec?.get(0)?.removePrefix("m=")?.split(" ")
            if (t.rejected != null || m?.getOrNull(1) == "0") {
                sb.append("m=${t.kind} 0 ${t.rejected ?: m!!.drop(2).joinToString(" ")}\r\na=mid:${t.mid}\r\n")
                continue
            }
            val codecs: List<String>
            val fmts: String
            val dir: String
            if (sec == null) {
                codecs = if (t.kind == MediaStreamTrack.VIDEO_TRACK_KIND) listOf("96 VP8/90000") else listOf("111 opus/48000/2", "0 PCMU/8000")
                fmts = "UDP/TLS/RTP/SAVPF " + codecs.joinToString(" ") { it.substringBefore(' ') }
                dir = directionOf(t.sends, t.recvs)
            } else {
                // The answer takes the offer's profile and its first format.
                val pt = m!![3]
                codecs = sec.filter { it.startsWith("a=rtpmap:$pt ") }.map { it.removePrefix("a=rtpmap:") }
                fmts = "${m[2]} $pt"
                val remoteDir = direction(sec, remote.first)
                dir = directionOf(t.sends && remoteDir in RECEIVING, t.recvs && remoteDir in SENDING)
            }
            sb.append("m=${t.kind} 9 $fmts\r\nc=IN IP4 0.0.0.0\r\n")
            // No a=fingerprint line is written, unlike real offers and answers, which carry the
            // DTLS certificate fingerprint for each transport.
            sb.append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=setup:${if (offer) "actpass" else "active"}\r\n")
            sb.append("a=mid:${t.mid}\r\na=$dir\r\na=rtcp-mux\r\n")
            codecs.forEach { sb.append("a=rtpmap:$it\r\n") }
            if (dir == "sendrecv" || dir == "sendonly") {
                t.sent = true
                val stream = t.sender.streamIds.firstOrNull() ?: "-"
                sb.append("a=ssrc:${t.sender.ssrc} msid:$stream ${t.sender.track!!.id()}\r\n")
            }
        }
        return SessionDescription(type, sb.toString())
    }

    private companion object {
        val SENDING = setOf("sendrecv", "sendonly")
        val RECEIVING = setOf("sendrecv", "recvonly")

        fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")

        fun directionOf(send: Boolean, recv: Boolean) =
            if (send && recv) "sendrecv" else if (send) "sendonly" else if (recv) "recvonly" else "inactive"

        /** Session lines, then one line list per m-line. */
        fun parse(sdp: String): Pair<List<String>, List<List<String>>> {
            val lines = sdp.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val session = lines.takeWhile { !it.startsWith("m=") }
            val sections = mutableListOf<MutableList<String>>()
            lines.drop(session.size).forEach { if (it.startsWith("m=")) sections.add(mutableListOf(it)) else sections.last().add(it) }
            return session to sections
        }

        /** The m-line's direction, else the session's, else sendrecv; port 0 is inactive. */
        fun direction(sec: List<String>, session: List<String>): String {
            if (sec[0].split(" ").getOrNull(1) == "0") return "inactive"
            val all = listOf("sendrecv", "sendonly", "recvonly", "inactive")
            return all.firstOrNull { "a=$it" in sec } ?: all.firstOrNull { "a=$it" in session } ?: "sendrecv"
        }
    }
}
