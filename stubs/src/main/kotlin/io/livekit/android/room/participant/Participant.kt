// Stand-in for the LiveKit Android SDK (io.livekit.android.room.participant), which needs native WebRTC and a LiveKit server: rooms live in this process.
package io.livekit.android.room.participant

import io.livekit.android.room.Registry
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor(identity: Identity?) {
    @JvmInline value class Identity(val value: String)

    var identity: Identity? = identity
        internal set

    internal val pubs = LinkedHashMap<String, TrackPublication>()

    /** Publications by track sid. */
    val trackPublications: Map<String, TrackPublication> get() = synchronized(Registry) { LinkedHashMap(pubs) }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(Registry) { pubs.values.firstOrNull { it.source == source } }
}

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.setTrackEnabled(Track.Source.CAMERA, enabled)
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)
