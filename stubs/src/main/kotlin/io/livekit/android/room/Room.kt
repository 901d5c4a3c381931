// Stand-in for the LiveKit Android SDK (io.livekit.android.room), which needs native WebRTC and a LiveKit server: rooms live in this process.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.yield
import org.json.JSONObject

/** The in-process "server": connected rooms by room name. All room state changes lock on it. */
internal object Registry {
    val rooms = HashMap<String, MutableList<Room>>()
    var trackSeq = 0
}

sealed class RoomException(message: String?, cause: Throwable?) : Exception(message, cause) {
    class ConnectException(message: String? = null, cause: Throwable? = null) : RoomException(message, cause)
}

class Room internal constructor(private val audioHandler: AudioHandler?) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow.asSharedFlow()
    }
    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(Registry) { LinkedHashMap(remotes) }
    private var joined: String? = null
    private var autoSubscribe = true

    /** Joins the room named in [token] (the backend's unsigned JWT); throws if the token can't be read. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        yield() // stands for the signalling round trip; collectors launched just before get to subscribe
        // Like WebRTC's parser: each ICE server URL is one stun:, turn: or turns: URI.
        options.iceServers.orEmpty().flatMap { it.urls }.forEach {
            require(Regex("(stun|turns?):[^\\s,\\[\\]]+").matches(it)) { "invalid ICE server URL $it" }
        }
        val (identity, name) = try {
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8))
            val grant = claims.getJSONObject("video")
            require(grant.optBoolean("roomJoin")) { "token does not grant roomJoin" }
            Participant.Identity(claims.getString("sub")) to grant.getString("room")
        } catch (e: Exception) {
            throw RoomException.ConnectException("could not join with this token", e)
        }
        synchronized(Registry) {
            // Like the server: a second connection with the same identity replaces the first.
            Registry.rooms[name]?.firstOrNull { it.localParticipant.identity == identity }
                ?.leave(DisconnectReason.DUPLICATE_IDENTITY)
            val peers = Registry.rooms.getOrPut(name) { mutableListOf() }
            joined = name
            autoSubscribe = options.autoSubscribe
            localParticipant.identity = identity
            for (peer in peers) {
                val seen = RemoteParticipant(peer.localParticipant.identity!!)
                for (pub in peer.localParticipant.pubs.values) {
                    seen.pubs[pub.sid] = RemoteTrackPublication(pub.sid, pub.source, pub.muted, seen, this)
                }
                remotes[seen.identity!!] = seen
                val me = RemoteParticipant(identity)
                peer.remotes[identity] = me
                peer.emit(RoomEvent.ParticipantConnected(peer, me))
            }
            peers += this
            // Tracks published before we joined arrive as TrackSubscribed only (no ParticipantConnected/TrackPublished).
            if (autoSubscribe) remotes.values.forEach { p -> p.pubs.values.forEach { (it as RemoteTrackPublication).setSubscribed(true) } }
        }
        audioHandler?.start()
    }

    /** Leaves the room: the others get TrackUnsubscribed for our tracks, then ParticipantDisconnected; we get Disconnected. */
    fun disconnect() = leave(DisconnectReason.CLIENT_INITIATED)

    fun release() = disconnect()

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = viewRenderer.init()

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    private fun leave(reason: DisconnectReason): Unit = synchronized(Registry) {
        val name = joined ?: return
        joined = null
        val peers = Registry.rooms[name]!!
        peers -= this
        if (peers.isEmpty()) Registry.rooms -= name
        forPeers(peers) { peer, me ->
            peer.remotes -= me.identity!!
            me.pubs.values.forEach { (it as RemoteTrackPublication).setSubscribed(false) }
            me.pubs.clear()
            peer.emit(RoomEvent.ParticipantDisconnected(peer, me))
        }
        remotes.clear()
        localParticipant.pubs.clear()
        audioHandler?.stop()
        emit(RoomEvent.Disconnected(this, null, reason))
    }

    /**
     * Publishes the source's track on first enable (TrackPublished here and at the others, then TrackSubscribed at
     * the others that auto-subscribe); later disable/enable mute/unmute it (TrackMuted/TrackUnmuted everywhere).
     */
    internal fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean = synchronized(Registry) {
        val name = joined ?: throw IllegalStateException("Room is not connected")
        val peers = Registry.rooms[name]!!
        val local = localParticipant
        val pub = local.getTrackPublication(source)
        if (pub == null) {
            if (!enabled) return true
            val track = if (source == Track.Source.CAMERA) LocalVideoTrack("camera") else LocalAudioTrack("microphone")
            val published = TrackPublication("TR_${++Registry.trackSeq}", source, track, false)
            local.pubs[published.sid] = published
            emit(RoomEvent.TrackPublished(this, published, local))
            forPeers(peers) { peer, me ->
                val rpub = RemoteTrackPublication(published.sid, source, false, me, peer)
                me.pubs[rpub.sid] = rpub
                peer.emit(RoomEvent.TrackPublished(peer, rpub, me))
                if (peer.autoSubscribe) rpub.setSubscribed(true)
            }
        } else if (pub.muted == enabled) {
            pub.muted = !enabled
            emit(if (enabled) RoomEvent.TrackUnmuted(this, pub, local) else RoomEvent.TrackMuted(this, pub, local))
            forPeers(peers) { peer, me ->
                val rpub = me.pubs[pub.sid] ?: return@forPeers
                rpub.muted = !enabled
                peer.emit(if (enabled) RoomEvent.TrackUnmuted(peer, rpub, me) else RoomEvent.TrackMuted(peer, rpub, me))
            }
        }
        true
    }

    /** For each other room in [peers]: that room and its view of our participant. */
    private inline fun forPeers(peers: List<Room>, block: (Room, RemoteParticipant) -> Unit) {
        for (peer in peers.toList()) {
            if (peer === this) continue
            block(peer, peer.remotes[localParticipant.identity!!] ?: continue)
        }
    }
}
