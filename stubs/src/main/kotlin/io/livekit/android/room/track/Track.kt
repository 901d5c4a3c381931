// Stand-in for the LiveKit Android SDK (io.livekit.android.room.track), which needs native WebRTC and a LiveKit server: tracks carry no media.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Registry
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO, UNKNOWN }
    enum class StreamState { ACTIVE, PAUSED, UNKNOWN }
}

abstract class AudioTrack internal constructor(name: String) : Track(name)
class LocalAudioTrack internal constructor(name: String) : AudioTrack(name)
class RemoteAudioTrack internal constructor(name: String) : AudioTrack(name)

abstract class VideoTrack internal constructor(name: String) : Track(name) {
    private val sinks = LinkedHashSet<VideoSink>()

    /**
     * The renderer is only stored, so no frames ever reach it, unlike the SDK's VideoTrack, which
     * hands the track's frames to each renderer.
     */
    fun addRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks += renderer }
    }

    fun removeRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks -= renderer }
    }
}

enum class CameraPosition { FRONT, BACK }

data class LocalVideoTrackOptions(val position: CameraPosition? = CameraPosition.FRONT)

class LocalVideoTrack internal constructor(name: String) : VideoTrack(name) {
    var options = LocalVideoTrackOptions()

    /** Flips between the front and back camera. */
    fun switchCamera() {
        // Only the stored position flips here; no camera capturer is switched, whereas the SDK's
        // LocalVideoTrack.switchCamera switches its capturer to the other camera.
        val front = options.position != CameraPosition.BACK
        options = options.copy(position = if (front) CameraPosition.BACK else CameraPosition.FRONT)
    }
}

class RemoteVideoTrack internal constructor(name: String) : VideoTrack(name)

open class TrackPublication internal constructor(val sid: String, val source: Track.Source, track: Track?, muted: Boolean) {
    /** For a remote publication, set only while subscribed. */
    var track: Track? = track
        internal set
    var muted: Boolean = muted
        internal set
}

class RemoteTrackPublication internal constructor(
    sid: String,
    source: Track.Source,
    muted: Boolean,
    private val participant: RemoteParticipant,
    private val room: Room,
) : TrackPublication(sid, source, null, muted) {
    /** Subscribing gives the track and TrackSubscribed; unsubscribing takes it away with TrackUnsubscribed. */
    fun setSubscribed(subscribed: Boolean): Unit = synchronized(Registry) {
        val current = track
        if (subscribed && current == null) {
            val t = if (source == Track.Source.CAMERA || source == Track.Source.SCREEN_SHARE) {
                RemoteVideoTrack(source.name.lowercase())
            } else {
                RemoteAudioTrack(source.name.lowercase())
            }
            track = t
            room.emit(RoomEvent.TrackSubscribed(room, t, this, participant))
        } else if (!subscribed && current != null) {
            track = null
            room.emit(RoomEvent.TrackUnsubscribed(room, current, this, participant))
        }
    }
}
