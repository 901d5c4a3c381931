// Stand-in for the LiveKit Android SDK (io.livekit.android), which needs native WebRTC and a LiveKit server: rooms live in this process.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    /** A new, unconnected [Room]; its audio handler (if any) is started on connect and stopped on disconnect. */
    fun create(
        context: Context,
        roomOptions: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(overrides.audioOptions?.audioHandler)
}

data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val audioOutputType: AudioType? = null, val audioHandler: AudioHandler? = null)

sealed class AudioType {
    class CallAudioType : AudioType()
}

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val iceServers: List<PeerConnection.IceServer>? = null,
)
