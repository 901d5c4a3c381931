/*
 * Runs one SIP user agent over a WebSocket with WebRTC media, with all state kept in a single
 * object. start() stores credentials, builds a NativeWebrtc engine with its ICE and video
 * callbacks, and opens the socket; onOpen sends a REGISTER, and onSip handles every inbound frame,
 * routing requests by method and replies by the method in their CSeq. invite(), answer(), hangup()
 * and setVideo() change the shared call fields (callId, tags, routeSet, dialog headers, the CSeq
 * counter), and the build* helpers read those fields to produce wire text. Media work is passed to
 * SipWorker, while UI changes and plugin events are posted to the main looper. A sessionGen
 * counter lets callbacks from a replaced socket see that a newer start() superseded them.
 */
package com.dordalix.masked_call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URI
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.webrtc.VideoTrack

/**
 * Native SIP-over-WebSocket + WebRTC engine.
 * Digest auth, audio and optional video.
 */
object NativeSipEngine {
    private const val TAG = "MaskedCallSip"
    private const val UA = "VoiceLink-Native/1.0"
    private const val ALLOW = "INVITE,ACK,CANCEL,BYE,UPDATE,MESSAGE,OPTIONS,INFO"
    /**
     * Handler for the main looper; emit(), every CallStore write and every CallActivity.refresh
     * are posted through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Source for token(), which makes the tags, Call-IDs, Via branches and contact users.
     */
    private val rng = SecureRandom()
    /**
     * The 20-second ping keeps the socket alive, and a read timeout of 0 disables OkHttp's read
     * timeout, so an idle signalling socket is not closed between messages.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var ctx: Context? = null
    private var wsHost = "service.voicelink.example"
    private var wsTransport = "ws"
    private var extension = ""
    private var password = ""
    private var realm = "voicelink.example"
    private var display = "VoiceLink"
    private var contactUser = ""
    /**
     * Fixed for the life of the object and sent as +sip.instance in every Contact. The registrar
     * therefore sees the same instance across start() calls, even though contactUser changes each
     * time.
     */
    private val instanceId = UUID.randomUUID().toString()
    /**
     * Our dialog tag for REGISTER and outgoing calls. It is replaced on each start() and each
     * invite(); on an incoming INVITE it holds the caller's tag instead, and toTag holds ours.
     */
    private var fromTag = token(10)
    private var toTag = ""
    private var callId = ""
    /**
     * One counter shared by REGISTER, INVITE, BYE, INFO and MESSAGE; start() resets it to 1.
     */
    private var nextCseq = 1
    /**
     * Digest nonce count, raised each time authHeader builds a credential and reset by start().
     */
    private var digestNc = 0
    private var lastInvite = ""
    /**
     * Read by onRegisterReply to tell whether the last REGISTER already carried credentials.
     */
    private var lastRegister = ""
    private var remoteContact = ""

    var onRegistered: (() -> Unit)? = null
    /**
     * Set only by a 2xx to REGISTER while live, and cleared by stop(), start(), socket failure or
     * close.
     */
    @Volatile var registered = false; private set
    @Volatile var live = false; private set
    internal var inCall = false
    /**
     * Latest requested video state that has not yet been applied; null means nothing is queued.
     * Later setVideo calls overwrite earlier ones, so only the last request is applied.
     */
    @Volatile private var pendingVideo: Boolean? = null
    @Volatile private var videoBusy = false
    /**
     * Counts retries after a 491 on a video re-INVITE; onInviteReply stops retrying at 2.
     */
    private var videoRenegotiateRetry = 0
    private var outgoing = false
    private var incomingInvite: SipPacket? = null
    private var regCseq = 0
    /**
     * Set by answer() even before an INVITE exists, so an INVITE that arrives later is answered at
     * once instead of ringing.
     */
    private var pendingAnswer = false
    private var answered = false
    /**
     * Request URI for in-dialog requests, taken from the peer's Contact or from the dialled URI.
     */
    private var remoteTarget = ""

    val localVideo: VideoTrack? get() = webrtc?.localVideo
    val remoteVideo: VideoTrack? get() = webrtc?.remoteVideo
    val usingFront: Boolean get() = webrtc?.usingFront == true
    /**
     * Comma-joined Record-Route entries, copied into the Route header by applyRoute.
     */
    private var routeSet = ""
    /**
     * Once set, dialogHeaders uses dialogTo and dialogFrom verbatim instead of rebuilding To and
     * From.
     */
    private var dialogTo = ""
    private var dialogFrom = ""
    private var peerExtension = ""
    private var ws: WebSocket? = null
    private var webrtc: NativeWebrtc? = null
    /**
     * Raised by each start(); each socket listener captures the value it was created with and
     * ignores its own callbacks once the value moves on.
     */
    private var sessionGen = 0
    private var regCallId = ""
    /**
     * The last remote offer and the local SDP sent for it; if an identical re-INVITE arrives, the
     * same answer is repeated.
     */
    private var lastRemoteOffer = ""
    private var lastLocalSdp = ""
    /**
     * lastAppliedAnswer keeps a repeated 2xx body from being applied twice; ackedInviteCseq is the
     * CSeq number of the last 2xx acknowledged, with -1 meaning none.
     */
    private var lastAppliedAnswer = ""
    private var ackedInviteCseq = -1

    /**
     * Returns false when extension, wsUrl or password is missing. If the engine is already live,
     * start() keeps the current session and returns true when the extension is the same or a call
     * is up. Any other extension closes the old socket and rebuilds the engine and the socket.
     */
    fun start(context: Context, args: Map<String, Any?>): Boolean {
        ctx = context.applicationContext
        val ext = args["extension"]?.toString() ?: return false
        val wsUrl = args["wsUrl"]?.toString() ?: return false
        if (live) {
            val sameExt = extension == ext
            // Example: live and registered as p101, start(p101) re-posts readiness and
            // sip.registered without opening a socket; start(p102) during a call returns true and
            // changes nothing.
            if (sameExt || inCall || answered) {
                if (sameExt && registered) {
                    SipWorker.run { ctx?.let { CallApi.postReady(it) } }
                    emit("sip.registered", mapOf("extension" to extension))
                }
                return true
            }
            try { ws?.close(1000, "restart") } catch (_: Exception) {}
        }
        extension = ext
        password = args["password"]?.toString() ?: return false
        realm = (args["realm"]?.toString()?.takeIf { it.isNotBlank() } ?: "voicelink.example")
        display = args["displayName"]?.toString() ?: "VoiceLink"
        // When args lack apiBase, the saved values are merged over a copy of args, so stored keys
        // win over incoming ones; the result is then saved.
        ctx?.let { c ->
            val auth = HashMap<String, Any?>(args)
            if (auth["apiBase"] == null) {
                CallAuthStore.load(c)?.let { auth.putAll(it) }
            }
            CallAuthStore.save(c, auth)
        }
        // The host feeds the Via and Contact headers; a URL that cannot be parsed or has no host
        // falls back to the default host.
        wsHost = runCatching { URI(wsUrl).host }.getOrNull() ?: "service.voicelink.example"
        wsTransport = "ws"
        // Each session gets a fresh contact user, tag and registration Call-ID, and the CSeq and
        // nonce counters restart.
        contactUser = token(12)
        fromTag = token(10)
        regCallId = token(22)
        nextCseq = 1
        digestNc = 0
        registered = false
        live = true

        // The previous engine is detached first and released on SipWorker; the new engine is built
        // in its place.
        val old = webrtc
        webrtc = null
        SipWorker.run { old?.release() }
        val iceRaw = args["iceServers"] as? List<*>
        // List entries that are not maps are dropped, and map keys are turned into strings.
        val iceList = iceRaw?.mapNotNull { item ->
            (item as? Map<*, *>)?.mapKeys { it.key.toString() }
        } ?: emptyList()
        val rtc = NativeWebrtc(context.applicationContext)
        rtc.configureIce(iceList)
        rtc.setOnMediaUp {
            ctx?.let { CallSession.markLive(it) }
        }
        // The screen refreshes whenever the state changes or video is on; sip.remote_video is
        // emitted only when the state changes.
        rtc.setOnRemoteVideo { hasVideo ->
            main.post {
                val had = CallStore.remoteHasVideo
                CallStore.setRemoteVideoVisible(hasVideo)
                if (had != hasVideo || hasVideo) CallActivity.refresh()
                if (had != hasVideo) emit("sip.remote_video", mapOf("on" to hasVideo))
            }
        }
        // Before the call is answered, an ICE failure ends the attempt as sip.failed. After
        // answering, the call is kept, the user is told audio never started, and sip.ice_failed is
        // emitted.
        rtc.setOnIceFailed {
            Log.e(TAG, "ice failed answered=$answered")
            main.post {
                if (answered && CallStore.phase != "ended") {
                    CallStore.statusText = "Audio could not connect"
                    CallStore.videoHint = "The other phone answered, but audio never started. Hang up and try again."
                    CallActivity.refresh()
                    ctx?.let { CallNotifier.showOngoing(it, CallStore.statusText) }
                }
                if (!answered) {
                    emit("sip.failed", mapOf("reason" to "ICE failed"))
                } else {
                    emit("sip.ice_failed", emptyMap<String, Any?>())
                }
            }
        }
        webrtc = rtc

        // Raised before the listener is built, so the listener's gen captures the new value.
        sessionGen++
        val req = Request.Builder()
            .url(wsUrl)
            .header("Sec-WebSocket-Protocol", "sip")
            .build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            private val gen = sessionGen

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after a newer start() is closed at once and sends nothing.
                if (gen != sessionGen) { webSocket.close(1000, null); return }
                // The socket can open before newWebSocket's result is stored in ws.
                ws = webSocket
                sendRegister(120)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != sessionGen) return
                onSip(text)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "ws failure ${t.message}")
                if (gen != sessionGen) return
                registered = false
                emit("sip.failed", mapOf("reason" to "WebSocket failed"))
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != sessionGen) return
                registered = false
            }
        })
        return true
    }

    /**
     * Captures the generation, socket and engine before queuing work, because a start() may run
     * before the queued work does. On SipWorker the call is hung up with BYE/CANCEL/decline. If no
     * new session began, the engine unregisters with Expires 0 and releases the old engine; if one
     * did, only the captured socket is closed.
     */
    fun stop() {
        CallWake.cancel()
        val gen = sessionGen
        val socket = ws
        val old = webrtc
        live = false
        registered = false
        SipWorker.run {
            hangupInternal(sendBye = true)
            if (gen != sessionGen) { socket?.let { runCatching { it.close(1000, "park") } }; return@run }
            runCatching { sendRegister(0) }
            old?.release()
            if (webrtc === old) webrtc = null
            // The socket closes 800 ms later so the BYE/CANCEL and the unregister queued above can
            // be sent first, even if a new session started meanwhile. ws is cleared only if it
            // still points at this socket.
            main.postDelayed({
                socket?.let { runCatching { it.close(1000, "park") } }
                if (ws === socket) ws = null
            }, 800)
        }
    }

    /** Creates the peer connection ahead of answering. */
    fun prepareMedia() {
        SipWorker.run {
            webrtc?.createPeer()
        }
    }

    /**
     * Needs a registration. If an outgoing call is already ringing, it returns true without
     * sending anything. The dialog is reset and a new tag, Call-ID and INVITE CSeq are taken on
     * the calling thread; the offer is built and sent on SipWorker.
     */
    fun invite(dest: String): Boolean {
        if (!registered) return false
        if (outgoing && inCall && !answered && callId.isNotEmpty()) return true
        outgoing = true
        answered = false
        pendingAnswer = false
        routeSet = ""
        dialogTo = ""
        dialogFrom = ""
        peerExtension = SipPacket.userOf(if (dest.startsWith("sip:")) dest else "sip:$dest@$realm")
        videoRenegotiateRetry = 0
        inCall = true
        incomingInvite = null
        toTag = ""
        fromTag = token(10)
        callId = token(22)
        // inviteCseq is declared further down; buildInvite and buildCancel read it.
        inviteCseq = nextCseq++
        SipWorker.run {
            ctx?.let { CallAudio.start(it) }
            val rtc = webrtc ?: return@run
            if (!rtc.createPeer()) {
                emit("sip.failed", mapOf("reason" to "webrtc"))
                return@run
            }
            val offer = rtc.createOffer()
            if (offer.isNullOrEmpty()) {
                emit("sip.failed", mapOf("reason" to "sdp"))
                return@run
            }
            // The local offer is kept as the last local SDP. The re-INVITE handler falls back to it
            // when the peer has no local description to reuse.
            lastLocalSdp = offer
            lastInvite = buildInvite(dest, offer)
            send(lastInvite)
        }
        return true
    }

    /**
     * pendingAnswer is set and media is prepared before the INVITE check. If nothing has arrived
     * yet, this returns false, but onIncomingInvite answers as soon as the INVITE comes in. Once
     * answered, further calls return true and do nothing more.
     */
    fun answer(): Boolean {
        pendingAnswer = true
        prepareMedia()
        val invite = incomingInvite ?: return false
        if (answered) return true
        answered = true
        outgoing = false
        inCall = true
        SipWorker.run {
            ctx?.let { CallAudio.start(it) }
            val rtc = webrtc ?: return@run
            if (!rtc.createPeer()) {
                emit("sip.failed", mapOf("reason" to "webrtc"))
                return@run
            }
            val answerSdp = rtc.createAnswer(invite.body)
            if (answerSdp.isNullOrEmpty()) {
                emit("sip.failed", mapOf("reason" to "sdp"))
                return@run
            }
            lastLocalSdp = answerSdp
            // The offer is kept so that a retransmitted identical re-INVITE gets this same answer.
            lastRemoteOffer = invite.body
            send(buildInviteOk(invite, answerSdp))
        }
        return true
    }

    /**
     * Does nothing when there is neither a call nor a pending incoming INVITE.
     */
    fun hangup() {
        if (!inCall && incomingInvite == null) return
        SipWorker.run {
            hangupInternal(sendBye = true)
        }
    }

    /** Tears down the call locally without sending any SIP request. */
    fun dropMedia() {
        SipWorker.run {
            hangupInternal(sendBye = false)
        }
    }

    /**
     * The local track is muted, and the same marker body is sent as both INFO and MESSAGE; each
     * send does nothing without a dialog. CallWake is told as well.
     */
    fun mute(muted: Boolean) {
        webrtc?.mute(muted)
        val body = if (muted) "VOICELINK-MUTE:1" else "VOICELINK-MUTE:0"
        sendInfo(body)
        sendMessage(body)
        ctx?.let { CallWake.notifyPeer(it, if (muted) "muted" else "unmuted", peerExt()) }
    }

    /** Queues a video toggle; the worker applies the latest requested state. */
    fun setVideo(on: Boolean): Boolean {
        webrtc ?: return false
        // Video can be toggled once the call is answered; before that no dialog exists for the
        // re-INVITE.
        if (!answered) return false
        pendingVideo = on
        SipWorker.run { drainVideo() }
        return true
    }

    /**
     * videoBusy keeps a second drain from starting. Each loop takes the newest request and skips
     * work when the camera already matches it (localVideo not null means on). It then posts the UI
     * state and loops again only if another request arrived meanwhile. Example: setVideo(true)
     * then setVideo(false) before the worker runs leaves only false queued; with no local video,
     * ok is true and no re-INVITE is sent.
     */
    private fun drainVideo() {
        if (videoBusy) return
        val rtc = webrtc ?: return
        while (true) {
            val want = pendingVideo ?: return
            pendingVideo = null
            videoBusy = true
            val ok = if (want == (rtc.localVideo != null)) true
            else if (want) applyVideoOn(rtc)
            else applyVideoOff(rtc)
            videoBusy = false
            main.post {
                CallStore.videoOn = ok && rtc.localVideo != null
                // The UI shows busy while another request is still queued.
                CallStore.videoBusy = pendingVideo != null
                CallStore.usingFrontCamera = rtc.usingFront
                if (ok && want) CallStore.speaker = true
                if (!ok && want) {
                    CallStore.videoHint = "Could not switch the camera on this call"
                }
                ctx?.let { CallAudio.applyRoute(it) }
                CallActivity.refresh()
            }
            if (pendingVideo == null) return
        }
    }

    /**
     * If the camera fails to start, this returns false before any re-INVITE or event.
     */
    private fun applyVideoOn(rtc: NativeWebrtc): Boolean {
        if (!rtc.startVideo(true)) return false
        renegotiateVideo()
        emit("sip.video", mapOf("on" to true, "front" to rtc.usingFront))
        ctx?.let { CallWake.notifyPeer(it, "video_on", peerExt()) }
        return true
    }

    /**
     * Always reports success; the re-INVITE is skipped when the call is not answered.
     */
    private fun applyVideoOff(rtc: NativeWebrtc): Boolean {
        rtc.stopVideo()
        if (answered) renegotiateVideo()
        emit("sip.video", mapOf("on" to false))
        ctx?.let { CallWake.notifyPeer(it, "video_off", peerExt()) }
        return true
    }

    /**
     * Sends a re-INVITE with a new CSeq to remoteTarget. Nothing is sent when there is no offer or
     * target.
     */
    private fun renegotiateVideo() {
        val rtc = webrtc ?: return
        val offer = rtc.offerWithVideo() ?: return
        if (remoteTarget.isEmpty() || offer.isEmpty()) return
        inviteCseq = nextCseq++
        lastInvite = buildInvite(remoteTarget, offer, reinvite = true)
        send(lastInvite)
    }

    fun switchCamera() {
        SipWorker.run {
            webrtc?.switchCamera()
            val front = webrtc?.usingFront == true
            emit("sip.video", mapOf("on" to (webrtc?.localVideo != null), "front" to front))
            main.post {
                CallStore.usingFrontCamera = front
                CallActivity.refresh()
            }
        }
    }

    /**
     * Synchronized because it is called from stop(), hangup(), dropMedia() and the SIP handlers.
     * With sendBye, the message depends on the state: an unanswered incoming call gets a 603, an
     * unanswered outgoing call gets a CANCEL, and an answered call gets a BYE. All dialog state is
     * then cleared and the peer closed, while the engine is kept for the next call.
     */
    @Synchronized
    private fun hangupInternal(sendBye: Boolean) {
        if (sendBye) {
            val wasAnswered = answered
            val inv = incomingInvite
            when {
                !wasAnswered && inv != null -> send(response(inv, 603, "Decline"))
                !wasAnswered && outgoing && callId.isNotEmpty() -> send(buildCancel())
                wasAnswered && callId.isNotEmpty() -> send(buildBye())
            }
            ctx?.let { CallWake.notifyPeer(it, "ended", peerExt()) }
        }
        incomingInvite = null
        answered = false
        pendingAnswer = false
        inCall = false
        callId = ""
        toTag = ""
        routeSet = ""
        dialogTo = ""
        dialogFrom = ""
        peerExtension = ""
        videoRenegotiateRetry = 0
        lastRemoteOffer = ""
        lastLocalSdp = ""
        lastAppliedAnswer = ""
        ackedInviteCseq = -1
        webrtc?.closePeer()
    }

    /**
     * Prefers a value of p plus three digits, checked in this order: peerExtension, the caller's
     * From user, then the remoteTarget user. For example, p042 qualifies and p42 does not. If none
     * qualifies, peerExtension is returned as is.
     */
    private fun peerExt(): String {
        if (peerExtension.matches(Regex("^p\\d{3}$"))) return peerExtension
        incomingInvite?.let {
            val ext = SipPacket.userOf(SipPacket.addrOf(it.from))
            if (ext.matches(Regex("^p\\d{3}$"))) return ext
        }
        val target = SipPacket.userOf(remoteTarget)
        if (target.matches(Regex("^p\\d{3}$"))) return target
        return peerExtension
    }

    internal fun onSip(text: String) {
        // Text that does not parse is dropped without a reply.
        val msg = SipPacket.parse(text) ?: return
        if (msg.isRequest) {
            when (msg.method) {
                "INVITE" -> { onIncomingInvite(msg); return }
                "ACK" -> return
                "OPTIONS" -> { send(response(msg, 200, "OK")); return }
                "BYE" -> {
                    Log.i(TAG, "recv BYE callId=${msg.callId}")
                    send(response(msg, 200, "OK"))
                    emit("sip.ended", emptyMap<String, Any?>())
                    SipWorker.run {
                        hangupInternal(sendBye = false)
                        closeUi()
                    }
                    return
                }
                "CANCEL" -> {
                    send(response(msg, 200, "OK"))
                    // The CANCEL gets its own 200, and the pending INVITE is closed with a 487.
                    incomingInvite?.let { send(response(it, 487, "Request Terminated")) }
                    emit("sip.ended", emptyMap<String, Any?>())
                    SipWorker.run {
                        hangupInternal(sendBye = false)
                        closeUi()
                    }
                    return
                }
                "INFO", "MESSAGE" -> {
                    send(response(msg, 200, "OK"))
                    if (msg.body.contains("VOICELINK-MUTE:1")) {
                        emit("sip.peer_mute", mapOf("muted" to true))
                    } else if (msg.body.contains("VOICELINK-MUTE:0")) {
                        emit("sip.peer_mute", mapOf("muted" to false))
                    }
                    return
                }
                else -> { send(response(msg, 200, "OK")); return }
            }
        }
        // Replies are routed by their CSeq method; replies to other methods are ignored.
        when (msg.cseqMethod) {
            "REGISTER" -> onRegisterReply(msg)
            "INVITE" -> onInviteReply(msg)
            "BYE" -> { /* ignore */ }
        }
    }

    private fun onRegisterReply(msg: SipPacket) {
        when (msg.status) {
            // A 401 is answered from WWW-Authenticate into Authorization, and a 407 from
            // Proxy-Authenticate into Proxy-Authorization. The retry asks for 120 seconds, or 0
            // for stop()'s unregister. A new challenge to credentials already sent, with no stale
            // nonce, means they were refused.
            401, 407 -> {
                val hdr = msg.header(
                    if (msg.status == 401) "WWW-Authenticate" else "Proxy-Authenticate")
                if (lastRegister.contains("Authorization:") && !hdr.contains("stale=true", true)) {
                    emit("sip.registration_failed", mapOf("code" to msg.status, "reason" to msg.reason))
                    return
                }
                // Retries with Expires 120 while live, or 0 when the challenge answers stop()'s
                // unregister.
                lastRegister = buildRegister(if (live) 120 else 0, hdr, msg.status == 407)
                send(lastRegister)
            }
            in 200..299 -> {
                // The answer to stop()'s unregister leaves the engine unregistered.
                if (!live) return
                registered = true
                ctx?.let { CallApi.postReady(it) }
                onRegistered?.invoke()
                emit("sip.registered", mapOf("extension" to extension))
            }
            else -> emit("sip.registration_failed",
                mapOf("code" to msg.status, "reason" to msg.reason))
        }
    }

    private fun onInviteReply(msg: SipPacket) {
        when (msg.status) {
            in 180..183 -> {
                toTag = SipPacket.tagOf(msg.to)
                rememberRoutes(msg)
                emit("sip.progress", mapOf("code" to msg.status))
            }
            in 200..299 -> {
                // Only outgoing calls take the tag from the 200, and an empty tag keeps the one
                // from the provisional reply.
                if (outgoing) toTag = SipPacket.tagOf(msg.to).ifEmpty { toTag }
                if (msg.contact.isNotEmpty()) {
                    remoteContact = msg.contact
                    remoteTarget = SipPacket.addrOf(msg.contact)
                }
                rememberRoutes(msg)
                // A 2xx that arrives after answered is set belongs to a re-INVITE, so the
                // first-answer setup below is skipped.
                val renegotiate = answered
                answered = true
                val answer = msg.body
                // Every 2xx is acknowledged, retransmissions included; the SDP is applied once per
                // CSeq and body.
                send(buildAck(msg))
                val dupCseq = msg.cseqNum == ackedInviteCseq
                ackedInviteCseq = msg.cseqNum
                if (answer.isNotBlank() && answer != lastAppliedAnswer && !dupCseq) {
                    lastAppliedAnswer = answer
                    SipWorker.run { webrtc?.applyAnswer(answer) }
                }
                if (!renegotiate) {
                    dialogTo = msg.to
                    dialogFrom = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
                    ctx?.let {
                        CallAudio.start(it)
                        CallSession.markConnecting(it)
                    }
                    emit("sip.accepted", mapOf("outgoing" to outgoing))
                } else {
                    videoRenegotiateRetry = 0
                }
            }
            // The challenged INVITE is acknowledged, then a fresh offer is sent with a new CSeq
            // and credentials. It is sent as a re-INVITE when the call is already answered.
            401, 407 -> {
                val challenge = msg.header(
                    if (msg.status == 401) "WWW-Authenticate" else "Proxy-Authenticate")
                send(buildAck(msg))
                val uri = remoteTarget.ifEmpty { SipPacket.addrOf(msg.to) }
                SipWorker.run {
                    val rtc = webrtc ?: return@run
                    val offer = rtc.createOffer() ?: return@run
                    lastLocalSdp = offer
                    inviteCseq = nextCseq++
                    lastInvite = buildInvite(uri, offer, challenge, msg.status == 407, reinvite = answered)
                    send(lastInvite)
                }
            }
            // On an answered call this can only refuse a re-INVITE, so audio is kept and only
            // video is rolled back.
            486, 603 -> {
                send(buildAck(msg))
                if (answered) {
                    Log.w(TAG, "invite reply ${msg.status}, keep audio")
                    revertVideo()
                } else {
                    CallWake.onInviteFailed(msg.status)
                    emit("sip.failed", mapOf("code" to msg.status, "reason" to "busy"))
                    SipWorker.run {
                        hangupInternal(sendBye = false)
                        closeUi()
                    }
                }
            }
            // The reply to our CANCEL; an answered call is left alone.
            487 -> {
                send(buildAck(msg))
                if (!answered) {
                    emit("sip.ended", emptyMap<String, Any?>())
                    SipWorker.run {
                        hangupInternal(sendBye = false)
                        closeUi()
                    }
                }
            }
            in 300..699 -> {
                Log.w(TAG, "invite reply ${msg.status} ${msg.reason}")
                send(buildAck(msg))
                if (answered) {
                    // A 491 on an answered call retries the video offer after 700 ms and then
                    // after 1400 ms; a third 491 falls through. A 488 rolls video back, and other
                    // codes leave the call as it is.
                    if (msg.status == 491 && videoRenegotiateRetry < 2) {
                        videoRenegotiateRetry++
                        main.postDelayed(
                            { SipWorker.run { resendVideoOffer() } },
                            videoRenegotiateRetry * 700L,
                        )
                        return
                    }
                    if (msg.status == 488) revertVideo()
                } else {
                    // The INVITE is over: its call state and peer are cleared, so a retry from
                    // CallWake, a new dial or an incoming call starts afresh.
                    SipWorker.run { hangupInternal(sendBye = false) }
                    CallWake.onInviteFailed(msg.status)
                    emit("sip.failed", mapOf("code" to msg.status, "reason" to msg.reason))
                }
            }
        }
    }

    private var inviteCseq = 0

    /**
     * Handles three cases: a re-INVITE on the current dialog, a second call while busy, or a new
     * call.
     */
    private fun onIncomingInvite(msg: SipPacket) {
        // Re-INVITE on the established dialog (e.g. video added or removed).
        if (callId.isNotEmpty() && msg.callId == callId && (answered || inCall)) {
            if (msg.contact.isNotEmpty()) {
                remoteContact = msg.contact
                remoteTarget = SipPacket.addrOf(msg.contact)
            }
            rememberRoutes(msg, reverse = true)
            SipWorker.run {
                val offer = msg.body
                // Same offer as before: repeat the previous answer.
                if (offer.isNotBlank() && offer == lastRemoteOffer && lastLocalSdp.isNotEmpty()) {
                    send(buildInviteOk(msg, lastLocalSdp))
                    return@run
                }
                val rtc = webrtc
                val sending = offer.isNotBlank() && SipPacket.sdpSendsVideo(offer)
                val redundant = rtc?.isRedundantRemote(offer) == true
                // An offer without video on a call that is answered or outgoing, or an offer the
                // engine reports as redundant, is answered with the existing local SDP and not
                // applied. That SDP comes from the engine, then lastLocalSdp, then
                // lastAppliedAnswer. If all three are empty, the offer is applied normally.
                if ((!sending && (answered || outgoing)) || redundant) {
                    val safe = rtc?.localSdp().orEmpty().ifBlank { lastLocalSdp }.ifBlank { lastAppliedAnswer }
                    if (safe.isEmpty()) {
                        Log.w(TAG, "re-INVITE skip wanted but no local SDP")
                    } else {
                        Log.i(
                            TAG,
                            "skip re-INVITE same media sending=$sending iceUp=${rtc?.mediaIsUp} sameFp=$redundant",
                        )
                        lastRemoteOffer = offer
                        lastLocalSdp = safe
                        send(buildInviteOk(msg, safe))
                        return@run
                    }
                }
                // Nothing is sent when there is no engine or no answer could be built.
                val answerSdp = rtc?.applyRemoteOffer(offer) ?: return@run
                if (answerSdp.isEmpty()) return@run
                lastRemoteOffer = offer
                lastLocalSdp = answerSdp
                send(buildInviteOk(msg, answerSdp))
            }
            return
        }
        // A different Call-ID during a call gets 486 and changes no state.
        if (callId.isNotEmpty() && msg.callId != callId && (answered || inCall)) {
            send(response(msg, 486, "Busy Here"))
            return
        }
        // The new call's identity is stored: the caller's tag goes in fromTag and a new tag in
        // toTag for our side. dialogTo and dialogFrom are built from the callee's point of view.
        incomingInvite = msg
        callId = msg.callId
        fromTag = SipPacket.tagOf(msg.from)
        toTag = token(10)
        remoteContact = msg.contact
        remoteTarget = SipPacket.addrOf(msg.contact.ifEmpty { msg.from })
        peerExtension = SipPacket.userOf(SipPacket.addrOf(msg.from))
        dialogTo = msg.from
        dialogFrom = withToTag(msg.to)
        rememberRoutes(msg, reverse = true)
        inCall = true
        outgoing = false
        SipWorker.run { webrtc?.createPeer() }
        // The INVITE counts as answered already when answer() was called first or the UI is
        // connecting or active; it is then answered without a 180.
        val preAnswered = pendingAnswer ||
            CallStore.phase == "connecting" || CallStore.phase == "active"
        emit("sip.invite", mapOf(
            "from" to SipPacket.userOf(SipPacket.addrOf(msg.from)),
            "callId" to msg.callId,
            "answered" to preAnswered,
        ))
        if (preAnswered) {
            pendingAnswer = true
            answer()
        } else {
            answered = false
            send(response(msg, 180, "Ringing", extraToTag = true))
        }
    }

    /**
     * Sends a REGISTER without credentials; a challenge is answered in onRegisterReply.
     */
    internal fun sendRegister(expires: Int) {
        lastRegister = buildRegister(expires)
        send(lastRegister)
    }

    /**
     * Uses up one CSeq. The request URI is the realm, and expires goes into both the Expires
     * header and the Contact parameter; for example, 120 gives "Expires: 120" and ";expires=120".
     */
    private fun buildRegister(expires: Int, auth: String? = null, proxy: Boolean = false): String {
        regCseq = nextCseq++
        val ruri = "sip:$realm"
        val to = "<sip:$extension@$realm>"
        val from = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
        val cseq = "$regCseq REGISTER"
        if (regCallId.isEmpty()) {
            // One Call-ID for all registrations of the session.
            regCallId = token(22)
        }
        val h = baseHeaders("REGISTER", ruri, to, from, cseq, regCallId)
        h["Contact"] = contactHdr(expires)
        h["Expires"] = expires.toString()
        h["Allow"] = ALLOW
        authHeader(h, auth, "REGISTER", ruri, proxy)
        return SipPacket("REGISTER $ruri SIP/2.0", h, "").toWire()
    }

    /**
     * A plain dest such as p205 becomes sip:p205@ plus the realm. A first INVITE uses that URI as
     * remoteTarget and builds From and To from the tags. A re-INVITE uses the dialog headers and
     * targets remoteTarget.
     */
    private fun buildInvite(dest: String, sdp: String, auth: String? = null,
                            proxy: Boolean = false, reinvite: Boolean = false): String {
        val ruri = if (dest.startsWith("sip:")) dest else "sip:$dest@$realm"
        if (!reinvite) remoteTarget = ruri
        if (callId.isEmpty()) callId = token(22)
        val h = if (reinvite) {
            dialogHeaders("INVITE", remoteTarget.ifEmpty { ruri }, "$inviteCseq INVITE")
        } else {
            val from = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
            val to = if (toTag.isNotEmpty()) "<$ruri>;tag=$toTag" else "<$ruri>"
            baseHeaders("INVITE", ruri, to, from, "$inviteCseq INVITE", callId)
        }
        val uri = if (reinvite && remoteTarget.isNotEmpty()) remoteTarget else ruri
        h["Contact"] = contactHdr(null)
        h["Content-Type"] = "application/sdp"
        h["Allow"] = ALLOW
        h["Supported"] = "outbound, path"
        authHeader(h, auth, "INVITE", uri, proxy)
        return SipPacket("INVITE $uri SIP/2.0", h, sdp).toWire()
    }

    /**
     * Echoes Via, From, Call-ID and CSeq from the INVITE, tags our To, and copies Record-Route.
     */
    private fun buildInviteOk(inv: SipPacket, sdp: String): String {
        val h = linkedMapOf<String, String>()
        h["Via"] = inv.via
        h["From"] = inv.from
        h["To"] = withToTag(inv.to)
        h["Call-ID"] = inv.callId
        h["CSeq"] = inv.cseq
        h["Contact"] = contactHdr(null)
        h["Content-Type"] = "application/sdp"
        h["User-Agent"] = UA
        copyRecordRoute(inv, h)
        return SipPacket("SIP/2.0 200 OK", h, sdp).toWire()
    }

    /**
     * After a dialog exists, the ACK uses the dialog headers; before that it uses the response's
     * own To and Call-ID plus any routes.
     */
    private fun buildAck(ok: SipPacket): String {
        val target = remoteTarget.ifEmpty { SipPacket.addrOf(ok.contact.ifEmpty { ok.to }) }
        // Only a 2xx opens the dialog; the ACK for a non-2xx answer carries that answer's To.
        if (dialogTo.isEmpty() && outgoing && ok.status in 200..299) {
            dialogTo = ok.to
            dialogFrom = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
        }
        val h = if (dialogTo.isNotEmpty()) {
            dialogHeaders("ACK", target, "${ok.cseqNum} ACK")
        } else {
            val from = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
            val h = baseHeaders("ACK", target, ok.to, from, "${ok.cseqNum} ACK", ok.callId)
            applyRoute(h)
            h
        }
        return SipPacket("ACK $target SIP/2.0", h, "").toWire()
    }

    /**
     * Takes the CSeq number of the INVITE it cancels, with the method set to CANCEL.
     */
    private fun buildCancel(): String {
        val uri = remoteTarget.ifEmpty { "sip:$extension@$realm" }
        val from = "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
        val h = baseHeaders("CANCEL", uri, "<$uri>", from, "$inviteCseq CANCEL", callId)
        applyRoute(h)
        return SipPacket("CANCEL $uri SIP/2.0", h, "").toWire()
    }

    /**
     * Takes a new CSeq and is sent to remoteTarget, or to our own URI when that is empty.
     */
    private fun buildBye(): String {
        val uri = remoteTarget.ifEmpty { "sip:$extension@$realm" }
        val cseq = "${nextCseq++} BYE"
        Log.i(TAG, "send BYE to=$uri peer=${peerExt()}")
        val h = dialogHeaders("BYE", uri, cseq)
        return SipPacket("BYE $uri SIP/2.0", h, "").toWire()
    }

    /**
     * Runs after the 491 delay, so it first checks that the call is still live and answered.
     */
    private fun resendVideoOffer() {
        if (!inCall || !answered) return
        val rtc = webrtc ?: return
        val offer = rtc.offerWithVideo() ?: return
        if (remoteTarget.isEmpty() || offer.isEmpty()) return
        inviteCseq = nextCseq++
        lastInvite = buildInvite(remoteTarget, offer, reinvite = true)
        send(lastInvite)
    }

    /**
     * Nothing is sent without a call, a Call-ID or a remote target; each send uses up one CSeq.
     */
    private fun sendInfo(body: String) {
        if (!inCall || callId.isEmpty()) return
        val uri = remoteTarget.ifEmpty { return }
        val h = dialogHeaders("INFO", uri, "${nextCseq++} INFO")
        h["Content-Type"] = "text/plain"
        send(SipPacket("INFO $uri SIP/2.0", h, body).toWire())
    }

    private fun sendMessage(body: String) {
        if (!inCall || callId.isEmpty()) return
        val uri = remoteTarget.ifEmpty { return }
        val h = dialogHeaders("MESSAGE", uri, "${nextCseq++} MESSAGE")
        h["Content-Type"] = "text/plain"
        send(SipPacket("MESSAGE $uri SIP/2.0", h, body).toWire())
    }

    /**
     * Before dialogTo and dialogFrom are stored, an outgoing call builds To from the target and
     * toTag. An incoming call uses the caller's From as To and its own tagged To as From.
     */
    private fun dialogHeaders(method: String, uri: String, cseq: String): LinkedHashMap<String, String> {
        val to = dialogTo.ifEmpty {
            if (outgoing) "<$uri>" + (if (toTag.isNotEmpty()) ";tag=$toTag" else "")
            else incomingInvite?.from ?: "<$uri>"
        }
        val from = dialogFrom.ifEmpty {
            if (outgoing) "\"$display\" <sip:$extension@$realm>;tag=$fromTag"
            else withToTag(incomingInvite?.to ?: "<sip:$extension@$realm>")
        }
        val h = baseHeaders(method, uri, to, from, cseq, callId)
        applyRoute(h)
        return h
    }

    /**
     * To is tagged when extraToTag is set or a local tag exists; the 180 forces this so the caller
     * learns our tag.
     */
    private fun response(req: SipPacket, code: Int, reason: String,
                         extraToTag: Boolean = false): String {
        val h = linkedMapOf<String, String>()
        h["Via"] = req.via
        h["From"] = req.from
        h["To"] = if (extraToTag || toTag.isNotEmpty()) withToTag(req.to) else req.to
        h["Call-ID"] = req.callId
        h["CSeq"] = req.cseq
        h["User-Agent"] = UA
        copyRecordRoute(req, h)
        return SipPacket("SIP/2.0 $code $reason", h, "").toWire()
    }

    /**
     * A To that already has a tag is kept; otherwise toTag is appended. Example: <sip:p101@realm>
     * with toTag ab12 becomes <sip:p101@realm>;tag=ab12.
     */
    private fun withToTag(to: String): String {
        if (SipPacket.tagOf(to).isNotEmpty()) return to
        return "$to;tag=$toTag"
    }

    private fun copyRecordRoute(src: SipPacket, dest: MutableMap<String, String>) {
        val rr = src.header("Record-Route")
        if (rr.isNotEmpty()) dest["Record-Route"] = rr
    }

    /**
     * Splits on commas, trims entries and drops empty ones, reversing the order when asked. For
     * example, "<a>, <b>" reversed becomes "<b>,<a>". A message without Record-Route leaves the
     * previous routeSet in place.
     */
    private fun rememberRoutes(src: SipPacket, reverse: Boolean = false) {
        val rr = src.header("Record-Route")
        if (rr.isEmpty()) return
        val parts = rr.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        routeSet = (if (reverse) parts.asReversed() else parts).joinToString(",")
    }

    private fun applyRoute(dest: MutableMap<String, String>) {
        if (routeSet.isNotEmpty()) dest["Route"] = routeSet
    }

    /**
     * Stops local video on SipWorker, resets the UI flags with a hint, and reports video off.
     */
    private fun revertVideo() {
        SipWorker.run { webrtc?.stopVideo() }
        main.post {
            CallStore.videoOn = false
            CallStore.videoBusy = false
            CallStore.videoHint = "Camera could not start on this call"
            CallActivity.refresh()
        }
        emit("sip.video", mapOf("on" to false))
    }

    private fun closeUi() {
        val c = ctx ?: return
        main.post { CallSession.end(c, sendBye = false) }
    }

    private fun baseHeaders(method: String, requestUri: String, to: String, from: String,
                            cseq: String, call: String): LinkedHashMap<String, String> {
        // A new branch per message: the z9hG4bK prefix followed by 16 hex characters.
        val branch = "z9hG4bK" + token(16)
        return linkedMapOf(
            "Via" to "SIP/2.0/WSS $wsHost;branch=$branch;rport",
            "From" to from,
            "To" to to,
            "Call-ID" to call,
            "CSeq" to cseq,
            "Max-Forwards" to "70",
            "User-Agent" to UA)
    }

    /**
     * The expires parameter is added only when a value is given, which only REGISTER does.
     */
    private fun contactHdr(expires: Int?): String {
        val exp = if (expires != null) ";expires=$expires" else ""
        return "<sip:$contactUser@$wsHost;transport=$wsTransport>;+sip.ice;reg-id=1;" +
            "+sip.instance=\"<urn:uuid:$instanceId>\"$exp"
    }

    /**
     * Does nothing without a challenge. A challenge without a nonce adds no header but has already
     * raised the nonce count. The realm comes from the challenge, falling back to the configured
     * one.
     */
    private fun authHeader(headers: MutableMap<String, String>, challenge: String?,
                           method: String, uri: String, proxy: Boolean) {
        if (challenge.isNullOrEmpty()) return
        digestNc++
        val ch = SipDigest.parseChallenge(challenge)
        val r = ch["realm"] ?: realm
        val nonce = ch["nonce"] ?: return
        val value = SipDigest.header(extension, password, r, nonce, uri, method,
            ch["qop"], ch["opaque"], digestNc)
        headers[if (proxy) "Proxy-Authorization" else "Authorization"] = value
    }

    /**
     * Without a socket the message is dropped; the result is only logged.
     */
    private fun send(wire: String) {
        val ok = ws?.send(wire) == true
        Log.d(TAG, "send ${wire.lineSequence().firstOrNull()} ok=$ok")
    }

    // Delivers the event to the plugin on the main thread.
    internal fun emit(event: String, extra: Map<String, Any?>) {
        main.post { MaskedCallPlugin.emit(event, extra) }
    }

    /**
     * Returns n characters drawn from the 16 lowercase hex digits; for example, token(10) gives 10
     * characters.
     */
    private fun token(n: Int): String {
        val chars = "abcdef0123456789"
        return (1..n).map { chars[rng.nextInt(chars.length)] }.joinToString("")
    }
}
