package com.dordalix.masked_call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/// Call lifecycle coordinator: ties the call phase in CallStore, the
/// audio session, the call notification and the call UI together.

object CallSession {
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var ending = false
    // Last application Context seen; used by the ICE watchers to update
    // the ongoing notification.
    @Volatile
    private var lastApp: Context? = null

    fun presentIncoming(context: Context) {
        val appContext = context.applicationContext
        // The same incoming call may be presented more than once with the
        // same id; remember it so redundant work can be skipped.
        val incomingId = CallStore.extras.getString("id", "") ?: ""
        // Computed before incomingKey is overwritten below, so it compares against the id from the
        // previous presentation.
        val alreadyRinging = incomingId == incomingKey && incomingId.isNotEmpty() &&
            CallStore.phase != "ended"
        incomingKey = incomingId
        // incomingKey is already updated here, so a later ring with this id while still answered
        // counts as already ringing.
        if (CallStore.phase == "active" || CallStore.phase == "connecting") {
            // already answered; a stale ring must not re-ring or yank the UI
            return
        }
        CallStore.phase = "ringing"
        CallStore.outgoing = false

        // Full-screen presentation only when the device is locked or asleep.
        val keyguard = try {
            appContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        } catch (_: Exception) { null }
        val locked = keyguard?.isKeyguardLocked == true
        // A missing PowerManager or a failed query counts as screen on, so only a confirmed
        // non-interactive screen forces full-screen.
        val screenOn = try {
            (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.isInteractive != false
        } catch (_: Exception) { true }
        val fullScreen = locked || !screenOn
        CallStore.incomingFullScreen = fullScreen
        CallWakeScreen.turnOn(appContext)

        // Same id already ringing with an incoming notification posted:
        // don't ring a second time.
        if (alreadyRinging && CallNotifier.kind == CallNotifier.Kind.INCOMING) {
            // If locked and no call UI is up, retry the launch.
            if (fullScreen && CallActivity.instance == null) {
                tryStartCallUi(appContext)
            }
            return
        }

        CallNotifier.showIncoming(appContext, fullScreen)
        if (fullScreen) tryStartCallUi(appContext)

        // Report the incoming call to the connection service.
        try { MaskedConnectionService.addIncoming(appContext) } catch (_: Exception) {}
    }

    /// Best-effort launch of the ringing Activity.
    private fun tryStartCallUi(ctx: Context) {
        try {
            ctx.startActivity(MaskedCallPlugin.launch(ctx, "ringing"))
        } catch (_: Exception) {
            // Background start denied; the notification remains.
        }
    }

    /// Moves the call to the connecting phase, starts audio and, when
    /// LiveKit is not handling media, arms the ICE timers.
    fun markConnecting(context: Context) {
        lastApp = context.applicationContext
        if (CallStore.phase != "active") {
            CallStore.phase = "connecting"
            val lkConnecting = LiveKitEngine.inCall || LiveKitEngine.pending ||
                LiveKitEngine.configured(context)
            // "Calling…" appears only for an outgoing call handled by LiveKit; everything else
            // reads "Connecting audio…".
            CallStore.statusText = if (lkConnecting && CallStore.outgoing)
                "Calling…" else "Connecting audio…"
            CallNotifier.showOngoing(context, CallStore.statusText)
            MaskedConnectionService.markActive()
            CallAudio.start(context)
            if (!lkConnecting) watchIce()
        }
        // Runs even when the phase is already active, so a late connecting signal on an outgoing
        // call still stops ringback.
        if (CallStore.outgoing) {
            // The remote side picked up an outgoing call.
            CallStore.remoteAnswered = true
            CallRingback.stop()
        }
        if (CallActivity.instance == null) {
            bringToFront(context, reason = "answered")
        } else {
            CallActivity.refresh()
        }
    }

    /// Reopens the call Activity for the current phase; does nothing once
    /// the call has ended.
    fun bringToFront(context: Context, reason: String = "open") {
        val appContext = context.applicationContext
        val phase = when (CallStore.phase) {
            "ringing" -> "ringing"
            "connecting" -> "connecting"
            "ended" -> return
            else -> "active"
        }
        // Activity already alive and no explicit request to pin it: just refresh.
        if (CallActivity.instance != null && reason != "answered" && reason != "popup") {
            CallActivity.refresh()
            return
        }
        try {
            val i = MaskedCallPlugin.launch(appContext, phase)
            i.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            appContext.startActivity(i)
        } catch (_: Exception) {
            // background start denied
        }
        CallActivity.refresh()
    }

    /// Media is live: switch to the active phase on the main thread.
    /// Idempotent; "sip.media" is emitted only on the first transition.
    fun markLive(context: Context) {
        val appContext = context.applicationContext
        lastApp = appContext
        cancelIceWatch()
        // The ended check is inside the post because end() sets "ended" only in its own posted
        // block; both run on the main looper in order.
        main.post {
            if (CallStore.phase == "ended") return@post
            val wasActive = CallStore.phase == "active"
            CallStore.phase = "active"
            CallStore.remoteAnswered = true
            CallStore.statusText = ""
            CallRingback.stop()
            // Clear the no-audio hints set by the ICE watchers.
            val warn = CallStore.videoHint
            // These prefixes must match the hints written by iceSlow and iceFail, or the stale
            // warning stays on screen.
            if (warn.startsWith("The other phone answered") ||
                    warn.startsWith("Hang up and try again")) {
                CallStore.videoHint = ""
            }
            CallNotifier.showOngoing(appContext, "On a call")
            MaskedConnectionService.markActive()
            CallAudio.start(appContext)
            CallActivity.refresh()
            if (!wasActive) {
                MaskedCallPlugin.emit("sip.media", emptyMap())
            }
        }
    }

    /// Ends the call and tears everything down. Re-entrant calls are ignored
    /// until shortly after teardown completes.
    fun end(context: Context?, sendBye: Boolean) {
        if (ending) return
        ending = true
        incomingKey = ""
        CallStore.incomingFullScreen = false
        CallStore.remoteAnswered = false
        CallRingback.stop()
        cancelIceWatch()
        // With lastApp cleared, a watcher that still fires skips the notification update.
        lastApp = null
        CallWake.cancel()
        CallStore.remoteHasVideo = false
        CallStore.videoOn = false
        CallStore.localOnMain = false
        try { CallBridge.hangup(sendBye) } catch (_: Exception) {}
        MaskedConnectionService.hangup()
        val appContext = context?.applicationContext
        // With a null context, audio is not stopped and the notification is not cancelled.
        appContext?.let { CallAudio.stop(it) }
        main.post {
            appContext?.let { CallNotifier.cancel(it) }
            CallStore.phase = "ended"
            CallActivity.instance?.finish()
            // keep the re-entrancy guard for a short window, then disarm
            main.postDelayed({ ending = false }, 600)
        }
    }

    /// ICE safety net: the call was answered but audio has not connected.
    private val iceSlow = Runnable {
        if (CallStore.phase == "connecting") {
            CallStore.statusText = "Still connecting audio…"
            CallStore.videoHint = "The other phone answered. Audio is still connecting."
            CallActivity.refresh()
            lastApp?.let { CallNotifier.showOngoing(it, CallStore.statusText) }
        }
    }
    private val iceFail = Runnable {
        // Both watchers do nothing once the phase has left connecting, so a timer that fires after
        // markLive or end() has no effect.
        if (CallStore.phase != "connecting") return@Runnable
        CallStore.statusText = "Audio could not connect"
        CallStore.videoHint =
            "Hang up and try again. The other phone answered, but audio never started."
        CallActivity.refresh()
        lastApp?.let { CallNotifier.showOngoing(it, CallStore.statusText) }
        // Report the timeout without ending the call.
        MaskedCallPlugin.emit("sip.ice_timeout", emptyMap())
    }

    @Volatile
    private var incomingKey = ""

    private fun watchIce() {
        // Clears earlier timers first so repeated connecting signals do not stack them.
        cancelIceWatch()
        // The "still connecting" hint appears 8 s after connecting and the timeout 15 s after, 7 s
        // later.
        main.postDelayed(iceSlow, 8000)
        main.postDelayed(iceFail, 15000)
    }

    private fun cancelIceWatch() {
        main.removeCallbacks(iceSlow)
        main.removeCallbacks(iceFail)
    }
}
