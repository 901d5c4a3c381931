// Stand-in for the LiveKit Android SDK (io.livekit.android.audio); the routing itself is done by the real com.twilio:audioswitch.
package io.livekit.android.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

interface AudioHandler {
    fun start()
    fun stop()
}

/** Hands on to a real [AudioSwitch], created on [start] (on the main thread) and dropped on [stop]. */
class AudioSwitchHandler(private val context: Context) : AudioHandler {
    /** Order of preference for the automatically chosen device; AudioSwitch's own default when null. */
    var preferredDeviceList: List<Class<out AudioDevice>>? = null

    @Volatile private var audioSwitch: AudioSwitch? = null
    private val main = Handler(Looper.getMainLooper())

    /** Empty until [start] has run. */
    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    override fun start() = onMain {
        if (audioSwitch != null) return@onMain
        val prefs = preferredDeviceList
        val s = if (prefs != null) AudioSwitch(context, preferredDeviceList = prefs) else AudioSwitch(context)
        s.start { _, _ -> }
        s.activate()
        audioSwitch = s
    }

    override fun stop() = onMain {
        audioSwitch?.stop()
        audioSwitch = null
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
}
