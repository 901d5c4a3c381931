/*
 * Runs a single LiveKit room for a call. call and answer record the room and peer, fetch a join
 * token off the main thread, and then attach builds a room with an audio-switch handler, connects
 * using ICE servers from the stored auth data, turns on the microphone and starts a 75-second
 * no-answer timer unless someone is already present. Room events update CallStore on the main
 * thread, mark the call live when a remote participant or audio track appears, and call leave when
 * the remote side goes away. Coroutines run on a main-dispatcher scope that connectRole replaces
 * when an events collector is still set. appCtx is assigned only in connectRole, so every path
 * that needs it checks isInitialized first.
 */
package com.dordalix.masked_call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.PeerConnection

/**
 * One live LiveKit room per masked call.
 */
object LiveKitEngine {

    private const val TAG = "MaskedCallSfu"

    /**
     * True from room creation in attach until connect fails or leave runs.
     */
    @Volatile var inCall = false
        private set

    /**
     * Set in attach and cleared in leave, which disconnects and releases the old instance in the
     * background.
     */
    @Volatile var room: Room? = null
        private set

    /**
     * Stays true from leave until the background disconnect and release finish. While it is set,
     * the Disconnected handler and the no-answer timer do nothing, so a teardown started here does
     * not end the session a second time.
     */
    @Volatile private var leaving = false

    /**
     * The local camera track for rendering. setVideo and the local TrackPublished and TrackUnmuted
     * events set it; leave or turning video off clears it.
     */
    var localVideo: VideoTrack? = null
        private set

    /**
     * Changed only by setRemoteVideo and leave.
     */
    var remoteVideo: VideoTrack? = null
        private set

    /**
     * Room name and peer number sent with the token request; an empty string means none.
     * connectRole overwrites pendingRoom with the room name from the token reply.
     */
    @Volatile var pendingRoom = ""
    @Volatile var pendingPeer = ""

    /**
     * A camera track found by setVideo resets it to true, and each successful switchCamera flips
     * it.
     */
    var usingFront = true
        private set

    /**
     * Posts CallStore and UI updates and schedules the no-answer timer on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var appCtx: Context
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. resetScope swaps in a new
     * scope.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The room-event collector. resetScope uses its being non-null to decide whether the old scope
     * must be cancelled.
     */
    private var eventsJob: Job? = null
    /**
     * Set by audioHandlerFor, so applySpeaker works on the same handler the room was built with;
     * while it is null, applySpeaker does nothing.
     */
    private var audioSwitch: AudioSwitchHandler? = null

    // Ends an outgoing call when nobody has joined the room in time.
    private val noAnswer = Runnable {
        // Skips the timeout if the call has ended, is being torn down, or a remote participant has
        // already joined.
        if (!inCall || leaving || (room?.remoteParticipants?.isNotEmpty() == true)) return@Runnable
        Log.w(TAG, "no answer")
        MaskedCallPlugin.emit("sip.failed", mapOf("reason" to "The other person did not pick up."))
        // CallSession.end needs a context, which exists only after connectRole has run.
        if (::appCtx.isInitialized) CallSession.end(appCtx, sendBye = false)
    }

    /**
     * An empty stored URL counts as not configured.
     */
    fun configured(context: Context): Boolean =
        CallAuthStore.livekitUrl(context).isNotEmpty()

    /**
     * True while either the room name or the peer is still set.
     */
    val pending: Boolean get() = pendingRoom.isNotEmpty() || pendingPeer.isNotEmpty()

    /**
     * Stores an incoming call's room and peer before answer runs. peerExt is set too, so mute,
     * video and end notifications reach this peer.
     */
    fun rememberIncoming(roomName: String, peer: String) {
        pendingRoom = roomName
        pendingPeer = peer
        peerExt = peer
    }

    /**
     * The peer that CallWake notifications are sent to; leave clears it.
     */
    private var peerExt: String = ""

    fun call(context: Context, dest: String, room: String = "") {
        // Takes the part between "sip:" and '@', so "sip:1234@host" gives "1234". A plain "1234",
        // with neither marker, passes through unchanged.
        val num = dest.substringAfter("sip:").substringBefore('@')
        pendingPeer = num
        peerExt = num
        // An empty room leaves the current pendingRoom as it is.
        if (room.isNotEmpty()) pendingRoom = room
        connectRole(context, "caller")
    }

    fun answer(context: Context) {
        connectRole(context, "callee")
    }

    /**
     * Does nothing without a room. The microphone change runs on the scope, but the peer is
     * notified at once, without waiting for it to succeed.
     */
    fun mute(muted: Boolean) {
        val r = room ?: return
        scope.launch {
            try {
                r.localParticipant.setMicrophoneEnabled(!muted)
            } catch (e: Throwable) {
                Log.w(TAG, "mute", e)
            }
        }
        if (::appCtx.isInitialized) CallWake.notifyPeer(appCtx, if (muted) "muted" else "unmuted", peerExt)
    }

    /**
     * Returns false only when there is no room; otherwise it returns true as soon as the work is
     * scheduled. The real outcome reaches CallStore later on the main thread, and videoBusy marks
     * the wait until then.
     */
    fun setVideo(on: Boolean): Boolean {
        val r = room ?: return false
        CallStore.videoBusy = true
        CallActivity.refresh()
        scope.launch {
            var ok = false
            try {
                r.localParticipant.setCameraEnabled(on)
                if (!on) {
                    ok = true
                    localVideo = null
                } else {
                    // The camera track may show up shortly after enabling; poll for it.
                    for (i in 0 until 10) {
                        // Up to 10 tries, 120 ms apart (about 1.2 s in all), followed by one last
                        // read below.
                        val t = r.localParticipant
                            .getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                        if (t != null) {
                            localVideo = t
                            usingFront = true
                            ok = true
                            break
                        }
                        delay(120)
                    }
                    if (!ok) {
                        localVideo =
                            r.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                        ok = localVideo != null
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "camera", e)
                ok = false
            }
            main.post {
                // videoOn is true only if enabling succeeded. Turning video on also forces the
                // speaker on, and applyRoute then uses that setting.
                CallStore.videoOn = ok && on
                CallStore.videoBusy = false
                CallStore.usingFrontCamera = usingFront
                if (ok && on) CallStore.speaker = true
                if (!ok && on) {
                    CallStore.videoHint = "Could not switch the camera on this call"
                }
                if (::appCtx.isInitialized) CallAudio.applyRoute(appCtx)
                CallActivity.refresh()
            }
            // The peer and the plugin hear only about a successful change. Because this runs in
            // the coroutine rather than in the posted block, these calls can go out before the
            // CallStore update runs.
            if (ok) {
                if (::appCtx.isInitialized) {
                    CallWake.notifyPeer(appCtx, if (on) "video_on" else "video_off", peerExt)
                }
                MaskedCallPlugin.emit("sip.video", mapOf("on" to on, "front" to usingFront))
            }
        }
        return true
    }

    fun switchCamera() {
        // Works only when the local video is a LocalVideoTrack. usingFront flips only if
        // switchCamera returns without throwing.
        val track = localVideo as? LocalVideoTrack ?: return
        scope.launch {
            try {
                track.switchCamera()
                usingFront = !usingFront
                main.post {
                    CallStore.usingFrontCamera = usingFront
                    CallActivity.refresh()
                }
            } catch (e: Throwable) {
                Log.w(TAG, "switchCamera", e)
            }
        }
    }

    fun leave() {
        // Returns early when nothing is active or pending. Everything it checks is cleared just
        // below, so a repeated call is a no-op.
        if (!inCall && room == null && pendingRoom.isEmpty() && pendingPeer.isEmpty()) return
        leaving = true
        inCall = false
        pendingRoom = ""
        pendingPeer = ""
        localVideo = null
        remoteVideo = null
        // Cancels the timer so it cannot fire after teardown.
        main.removeCallbacks(noAnswer)
        eventsJob?.cancel()
        eventsJob = null
        audioSwitch = null
        LiveKitVideo.release()

        // Copies the room, peer and context before the fields are reset, so the background work
        // and the "ended" notice still have them.
        val r = room
        room = null
        val peer = peerExt
        val ctx = if (::appCtx.isInitialized) appCtx else null

        peerExt = ""
        // Disconnect and release run on the scope and their errors are ignored. leaving is cleared
        // only after both have finished.
        scope.launch {
            try {
                r?.disconnect()
            } catch (_: Throwable) {
            }
            try {
                r?.release()
            } catch (_: Throwable) {
            }
            leaving = false
        }
        // The "ended" notice is sent only when there was a peer and a context.
        if (peer.isNotEmpty() && ctx != null) {
            CallWake.notifyPeer(ctx, "ended", peer)
        }
    }

    /**
     * Stores the application context, clears leaving and resets the scope before fetching the
     * token on IO. If no token comes back, it emits sip.failed and creates no room; otherwise the
     * server's room name replaces pendingRoom.
     */
    private fun connectRole(context: Context, role: String) {
        val app = context.applicationContext
        appCtx = app
        leaving = false
        resetScope()
        scope.launch {
            val jwt = withContext(Dispatchers.IO) {
                CallApi.livekitToken(app, pendingRoom, pendingPeer, role)
            }
            if (jwt == null) {
                Log.e(TAG, "no token role=$role")
                MaskedCallPlugin.emit(
                    "sip.failed",
                    mapOf("reason" to "Could not start audio on this call"),
                )
                return@launch
            }
            pendingRoom = jwt.room
            attach(app, jwt)
        }
    }

    /**
     * Disconnects and releases any previous room first, ignoring errors. The event collector
     * starts before connect, so FailedToConnect and early events are observed. If connect fails,
     * it emits sip.failed and returns without starting audio or the timer.
     */
    private suspend fun attach(context: Context, jwt: CallApi.LivekitJoin) {
        try {
            room?.disconnect()
            room?.release()
        } catch (_: Throwable) {
        }

        val handler = audioHandlerFor(context)
        val audioOpts = AudioOptions(
            audioOutputType = AudioType.CallAudioType(),
            audioHandler = handler,
        )
        val newRoom = LiveKit.create(
            context = context,
            roomOptions = RoomOptions(adaptiveStream = false, dynacast = false),
            overrides = LiveKitOverrides(audioOptions = audioOpts),
        )
        room = newRoom
        inCall = true
        eventsJob = scope.launch {
            newRoom.events.events.collect { onEvent(it) }
        }

        Log.i(TAG, "connect ${jwt.url} room=${jwt.room}")
        try {
            // An empty ICE list is passed as null.
            val ice = iceServersForLivekit(context)
            newRoom.connect(
                jwt.url,
                jwt.token,
                ConnectOptions(true, ice.ifEmpty { null }),
            )
            newRoom.localParticipant.setMicrophoneEnabled(true)
        } catch (e: Throwable) {
            Log.e(TAG, "connect", e)
            inCall = false
            MaskedCallPlugin.emit(
                "sip.failed",
                mapOf("reason" to "Could not reach the call server"),
            )
            return
        }

        // Once connected: start audio, apply the stored speaker choice, report progress, subscribe
        // to any existing tracks, then either go live or start the 75 s no-answer timer.
        CallAudio.start(context)
        applySpeaker(CallStore.speaker)
        MaskedCallPlugin.emit("sip.progress", mapOf("outgoing" to CallStore.outgoing))
        pullRemoteTracks(newRoom)
        if (newRoom.remoteParticipants.isNotEmpty()) maybeLive()
        else main.postDelayed(noAnswer, 75_000L)
    }

    private fun onEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.FailedToConnect -> {
                Log.e(TAG, "connect failed", event.error)
                MaskedCallPlugin.emit(
                    "sip.failed",
                    mapOf("reason" to "Could not reach the call server"),
                )
            }
            is RoomEvent.Disconnected -> {
                // Ignored during a teardown started here or when no call is active; otherwise it
                // tears down and ends the session.
                if (leaving || !inCall) return
                Log.i(TAG, "disconnected ${event.reason}")
                leave()
                if (::appCtx.isInitialized) CallSession.end(appCtx, sendBye = false)
            }
            is RoomEvent.ParticipantConnected -> {
                maybeLive()
                pullRemoteTracks(room)
            }
            is RoomEvent.ParticipantDisconnected -> {
                // Acts only when the last remote participant has gone. isNullOrEmpty also covers a
                // null room.
                if (room?.remoteParticipants.isNullOrEmpty()) {
                    leave()
                    if (::appCtx.isInitialized) CallSession.end(appCtx, sendBye = false)
                }
            }
            is RoomEvent.TrackPublished -> {
                // Remote publications are subscribed explicitly. A local video track is recorded,
                // and remote video is shown unless it is muted.
                val pub = event.publication
                val p = event.participant
                if (p is RemoteParticipant) {
                    (pub as? RemoteTrackPublication)?.setSubscribed(true)
                }
                val track = pub.track
                if (track is VideoTrack && p == room?.localParticipant) {
                    localVideo = track
                    main.post { CallActivity.refresh() }
                }
                if (track is RemoteVideoTrack && !pub.muted) {
                    setRemoteVideo(track, true)
                }
            }
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is RemoteAudioTrack) {
                    // A subscribed remote audio track counts as the call going live.
                    maybeLive()
                } else if (track is RemoteVideoTrack && !event.publication.muted) {
                    setRemoteVideo(track, true)
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                if (event.track is RemoteVideoTrack) setRemoteVideo(null, false)
            }
            is RoomEvent.TrackMuted -> {
                val pub = event.publication
                // Also true when room is null, since the participant cannot then equal a local
                // participant.
                val remote = event.participant != room?.localParticipant
                if (isRemoteCamera(pub, remote)) setRemoteVideo(null, false)
                if (event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.CAMERA
                ) {
                    main.post { CallActivity.refresh() }
                }
            }
            is RoomEvent.TrackUnmuted -> {
                val track = event.publication.track
                if (track is RemoteVideoTrack) setRemoteVideo(track, true)
                if (track is VideoTrack && event.participant == room?.localParticipant) {
                    localVideo = track
                    main.post { CallActivity.refresh() }
                }
            }
            is RoomEvent.TrackStreamStateChanged -> {
                // Video shows only when the stream is ACTIVE and not muted; any other state hides
                // it.
                val track = event.trackPublication.track as? RemoteVideoTrack ?: return
                val on = event.streamState == Track.StreamState.ACTIVE &&
                    !event.trackPublication.muted
                setRemoteVideo(if (on) track else null, on)
            }
            else -> {}
        }
    }

    /**
     * Runs on the main thread. On selects the speakerphone; off tries a Bluetooth headset, then a
     * wired headset, then the earpiece. If nothing matches, the route stays as it is.
     */
    fun applySpeaker(on: Boolean) {
        val handler = audioSwitch ?: return
        main.post {
            try {
                val devices = handler.availableAudioDevices
                val pick = if (on) {
                    devices.find { it is AudioDevice.Speakerphone }
                } else {
                    devices.find { it is AudioDevice.BluetoothHeadset }
                        ?: devices.find { it is AudioDevice.WiredHeadset }
                        ?: devices.find { it is AudioDevice.Earpiece }
                }
                if (pick != null) handler.selectDevice(pick)
            } catch (e: Throwable) {
                Log.w(TAG, "route", e)
            }
        }
    }

    private fun audioHandlerFor(context: Context): AudioSwitchHandler {
        val handler = AudioSwitchHandler(context.applicationContext)
        // Bluetooth, then wired, then earpiece, then speakerphone is the default order the handler
        // picks from.
        handler.preferredDeviceList = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Earpiece::class.java,
            AudioDevice.Speakerphone::class.java,
        )
        audioSwitch = handler
        return handler
    }

    private fun maybeLive() {
        // Without a context the call cannot be marked live. Cancelling the timer here keeps a
        // connected call from being ended as unanswered.
        if (!::appCtx.isInitialized) return
        main.removeCallbacks(noAnswer)
        CallSession.markLive(appCtx)
    }

    /**
     * Handles participants and tracks that already existed before their events were observed,
     * subscribing to each one and reacting as the event handlers would.
     */
    private fun pullRemoteTracks(target: Room?) {
        val r = target ?: return
        for (p in r.remoteParticipants.values) {
            for (pub in p.trackPublications.values) {
                (pub as? RemoteTrackPublication)?.setSubscribed(true)
                val track = pub.track
                if (track is RemoteAudioTrack) maybeLive()
                else if (track is RemoteVideoTrack && !pub.muted) {
                    setRemoteVideo(track, true)
                }
            }
        }
    }

    /**
     * True for a remote publication whose source is the camera or whose track is remote video.
     */
    private fun isRemoteCamera(pub: TrackPublication, remote: Boolean): Boolean {
        if (!remote) return false
        return pub.source == Track.Source.CAMERA || pub.track is RemoteVideoTrack
    }

    /**
     * (null, true) leaves remoteVideo unchanged but hides the video, because visible needs a
     * track. sip.remote_video is emitted only when visibility actually flips.
     */
    private fun setRemoteVideo(track: VideoTrack?, on: Boolean) {
        if (on && track != null) remoteVideo = track
        else if (!on) remoteVideo = null
        main.post {
            val visible = on && track != null
            val was = CallStore.remoteHasVideo
            CallStore.setRemoteVideoVisible(visible)
            if (was != visible) {
                MaskedCallPlugin.emit("sip.remote_video", mapOf("on" to visible))
            }
            CallActivity.refresh()
        }
    }

    private fun resetScope() {
        // Acts only while an events collector is still set, that is, when attach ran without a
        // leave in between. Cancelling the old scope stops every coroutine launched in it.
        if (eventsJob == null) return
        try {
            scope.cancel()
        } catch (_: Throwable) {
        }
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        eventsJob = null
    }

    private fun iceServersForLivekit(context: Context): List<PeerConnection.IceServer> {
        // Reads the "iceServers" list from the stored auth data; anything missing or not a list
        // gives no servers, and entries that are not maps are skipped.
        val servers = CallAuthStore.load(context)?.get("iceServers") as? List<*>
            ?: return emptyList()
        return servers.mapNotNull { raw ->
            val m = raw as? Map<*, *> ?: return@mapNotNull null
            // "urls" takes precedence over "url" and may be one URL or a list. Entries without a
            // URL are skipped.
            val urls = (m["urls"] ?: m["url"]).let { if (it is List<*>) it else listOf(it) }
                .mapNotNull { it?.toString()?.trim()?.ifEmpty { null } }
            if (urls.isEmpty()) return@mapNotNull null
            val b = PeerConnection.IceServer.builder(urls)
            val user = m["username"]?.toString().orEmpty()
            // "credential" wins over "password". A blank username or password is not set on the
            // builder.
            val pass = (m["credential"] ?: m["password"])?.toString().orEmpty()
            if (user.isNotEmpty()) b.setUsername(user)
            if (pass.isNotEmpty()) b.setPassword(pass)
            b.createIceServer()
        }
    }
}
