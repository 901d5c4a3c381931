package com.dordalix.masked_call

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.min

/**
 * Full-screen native call UI. Shows the caller avatar, name, status text
 * (Calling… / Connecting… / timer) and the brand, and can appear over the
 * lock screen.
 *
 * It is also shown while still RINGING as a full-screen incoming call: the
 * Answer/Decline buttons are wired right here on the activity.
 *
 * Driven by [CallStore] + [CallSession].
 */
class CallActivity : AppCompatActivity() {

    companion object {
        /**
         * This is set at the end of onCreate and cleared in onDestroy only when it still points at
         * this activity. That keeps an older instance being destroyed from nulling a newer one.
         */
        var instance: CallActivity? = null

        /** Re-render from the current [CallStore] snapshot. */
        fun refresh() {
            // instance is read again inside the runnable. If the activity is destroyed before the
            // runnable runs, the second ?. turns it into a no-op.
            instance?.runOnUiThread { instance?.render() }
        }
    }

    private val timer = Handler(Looper.getMainLooper())
    private var ticking = false
    private var closing = false
    // While a handset call is held to the ear, black out the screen so a
    // cheek/ear pressed against it can't hang up / mute / toggle the speaker.
    private var proximityListening = false
    private var nearEar = false
    private var proximityLock: PowerManager.WakeLock? = null
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    private var ringtone: Ringtone? = null
    private var pulsing = false
    private var buttonPulsing = false
    private var avatarPulse: AnimatorSet? = null
    /** Answer was tapped but RECORD_AUDIO wasn't ready yet — retry on grant. */
    private var pendingAnswerClick = false
    /** After the user leaves this screen, pull it back to the front ONCE (debounced). */
    private var recoveringOverLock = false

    /**
     * The timer stops itself as soon as the phase leaves "active". renderInner() restarts it, and
     * the ticking flag keeps only one chain posted.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (CallStore.phase != "active") {
                ticking = false
                return
            }
            CallStore.seconds += 1
            render()
            timer.postDelayed(this, 1000)
        }
    }

    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            event ?: return
            // Hands-free / video never dims on proximity. Restore the screen if it was covered.
            if (CallStore.speaker || CallStore.videoStage) {
                if (nearEar) {
                    nearEar = false
                    applyNearEar(false)
                }
                return
            }
            if (event.values.isEmpty()) return
            // "Near" threshold derived from the sensor's own range, capped at 5.
            val near = event.values[0] < min(5f, event.sensor.maximumRange.coerceAtLeast(0.1f))
            if (near != nearEar) {
                nearEar = near
                applyNearEar(near)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockscreen()
        setContentView(R.layout.activity_masked_call)
        clipCircles()

        applyIntent(intent)
        bindClicks()
        render()
        loadAvatar()
        instance = this

        // An incoming call that is still ringing takes over as a full-screen alert with a
        // ringtone.
        if (CallStore.phase == "ringing" && !CallStore.outgoing) {
            CallStore.incomingFullScreen = true
            startRing()
            CallNotifier.showIncoming(this, fullScreen = true, activityShowing = true)
        }
        // An incoming call that arrives here already in "connecting" was
        // answered elsewhere — finish answering it right away.
        if (CallStore.phase == "connecting" && !CallStore.outgoing) {
            acceptCall()
        }

        syncIncomingChip()
    }

    override fun onResume() {
        super.onResume()
        keepOverLockscreen()
        CallVideo.rebind() // re-bind video tracks (surfaces may be recreated after detach/reattach).
        render() // catch state changes that happened while the activity was backgrounded
        if (CallStore.phase == "ringing" && !CallStore.outgoing) {
            // A ringing call that was earlier downgraded in onStop stays a plain notification when
            // the screen resumes.
            if (CallStore.incomingFullScreen) {
                CallNotifier.showIncoming(this, fullScreen = true, activityShowing = true)
            } else {
                syncIncomingChip()
            }
        } else {
            syncIncomingChip()
        }
    }

    // Keep the wake/keyguard flags active for the whole lifetime of a call
    // screen so it always shows over the lock screen.
    private fun keepOverLockscreen() {
        CallWakeScreen.flagsForIncoming(window)
        if (Build.VERSION.SDK_INT >= 27) {
            try {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } catch (_: Exception) {}
        }
    }

    // Losing focus can mean the call screen ended up behind the keyguard.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            keepOverLockscreen()
            // Regaining focus ends any pending debounce, so the next loss of focus can recover
            // again.
            recoveringOverLock = false
        } else {
            recoverIfBehindLock()
        }
    }

    // The activity is still alive but fully hidden. For a ringing incoming
    // call, keep the full-screen alert while the device is locked or the
    // screen is off; otherwise fall back to the non-full-screen notification.
    override fun onStop() {
        super.onStop()
        // A screen that is closing must not pull itself back or re-post the incoming alert.
        if (isFinishing) return
        recoverIfBehindLock()
        if (CallStore.phase == "ringing" && !CallStore.outgoing) {
            val keyguardLocked = try {
                (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            } catch (_: Exception) {
                // If the keyguard query fails, the screen is treated as unlocked, and a failed
                // power query counts as interactive. Both fallbacks lead toward the
                // non-full-screen branch.
                false
            }
            val screenInteractive = try {
                (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            } catch (_: Exception) {
                true
            }
            // Locked or screen off: keep the full-screen alert. Unlocked and on: downgrade once to
            // a plain notification and silence the ringtone.
            val showOnLockscreen = keyguardLocked || !screenInteractive
            if (showOnLockscreen) {
                CallNotifier.showIncoming(this, fullScreen = true)
            } else if (CallStore.incomingFullScreen) {
                // Clearing this flag sends the next onResume down the syncIncomingChip() path
                // instead of re-posting full-screen.
                CallStore.incomingFullScreen = false
                stopRing()
                CallNotifier.showIncoming(this, fullScreen = false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        syncIncomingChip()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A call that was already connecting has been answered; only an intent that moves a
        // ringing call to connecting, like the notification's Answer, answers it here.
        val answered = CallStore.phase == "connecting"
        applyIntent(intent)
        CallVideo.rebind()
        render()
        loadAvatar()
        if (CallStore.phase == "connecting" && !CallStore.outgoing && !answered) {
            acceptCall()
        }
    }

    override fun onDestroy() {
        ticking = false
        pulsing = false
        buttonPulsing = false
        avatarPulse?.cancel()
        avatarPulse = null
        // This also drops a pending tick and the delayed finish() from the ended branch.
        timer.removeCallbacksAndMessages(null)
        stopRing()
        CallRingback.stop()
        releaseProximity()
        CallVideo.release()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun syncProximity() {
        // The cover is used only while audio goes through the earpiece, whether the call is
        // connecting or active.
        val onCall =
            (CallStore.phase == "active" || CallStore.phase == "connecting") &&
                !CallStore.speaker && !CallStore.videoStage
        if (onCall) acquireProximity() else releaseProximity()
    }

    // Show or hide the black cover and dim / restore the screen brightness.
    private fun applyNearEar(near: Boolean) {
        try {
            findViewById<View>(R.id.proximity_cover).visibility =
                if (near) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        try {
            val lp = window.attributes
            // 0.01f rather than 0f — a near-minimum brightness while covered.
            lp.screenBrightness = if (near) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            window.attributes = lp
        } catch (_: Exception) {}
    }

    private fun acquireProximity() {
        if (sensorManager == null) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        }
        val s = proximitySensor
        if (s != null && !proximityListening) {
            proximityListening =
                try {
                    // registerListener returns false when registration fails. proximityListening
                    // then stays false, and a later acquireProximity() tries again.
                    sensorManager?.registerListener(proximityListener, s, SensorManager.SENSOR_DELAY_FASTEST) == true
                } catch (_: Exception) {
                    false
                }
        }
        // The sensor listener and the wake lock are checked separately. A sensor that failed to
        // register is retried on the next call even while the lock is still held.
        if (proximityLock != null && proximityLock!!.isHeld) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        try {
            // Timeout guards against a leaked wake lock if the activity is
            // somehow destroyed without releaseProximity() running.
            proximityLock =
                powerManager
                    .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "acmetel:call-ear")
                    .apply {
                        // With reference counting off, the single release() in releaseProximity()
                        // drops the lock however many times it was acquired.
                        setReferenceCounted(false)
                        // The timeout is 30 × 60 × 1000 = 1,800,000 ms, or 30 minutes. After it
                        // expires isHeld turns false, so the next render's syncProximity()
                        // acquires a fresh lock.
                        acquire(30 * 60 * 1000L)
                    }
        } catch (_: Exception) {}
    }

    private fun releaseProximity() {
        if (proximityListening) {
            try {
                sensorManager?.unregisterListener(proximityListener)
            } catch (_: Exception) {}
            proximityListening = false
        }
        // The screen is restored before the wake lock is released, so it is not left dimmed.
        if (nearEar) {
            nearEar = false
            applyNearEar(false)
        }
        proximityLock?.let {
            try {
                if (it.isHeld) it.release()
            } catch (_: Exception) {}
        }
        proximityLock = null
        // Re-assert the lock-screen flags after the wake lock teardown.
        keepOverLockscreen()
    }

    private fun applyIntent(intent: Intent) {
        // Each extra is copied only when present, so keys missing from a new intent keep their
        // earlier values.
        intent.getStringExtra("name")?.let { CallStore.extras.putString("name", it) }
        intent.getStringExtra("handle")?.let { CallStore.extras.putString("handle", it) }
        intent.getStringExtra("avatar")?.let { CallStore.extras.putString("avatar", it) }
        intent.getStringExtra("caller_extension")?.let { CallStore.extras.putString("caller_extension", it) }
        intent.getStringExtra("order_id")?.let { CallStore.extras.putString("order_id", it) }
        intent.getStringExtra("call_context")?.let { CallStore.extras.putString("call_context", it) }
        intent.getStringExtra("phase")?.let {
            // A late intent never moves a call that is already connecting or active back to an
            // earlier phase.
            if (CallStore.phase != "active" && CallStore.phase != "connecting") CallStore.phase = it
        }
        // The intent can only set outgoing to true. A missing or false extra leaves the stored
        // value as it is.
        if (intent.getBooleanExtra("outgoing", false)) CallStore.outgoing = true
    }

    private fun bindClicks() {
        findViewById<ImageButton>(R.id.btn_answer).setOnClickListener { acceptCall() }
        findViewById<ImageButton>(R.id.btn_decline).setOnClickListener { hangup("decline") }
        findViewById<ImageButton>(R.id.btn_hangup).setOnClickListener { hangup("hangup") }
        findViewById<ImageButton>(R.id.btn_hangup_inline).setOnClickListener { hangup("hangup") }
        findViewById<ImageButton>(R.id.btn_mute).setOnClickListener {
            CallStore.muted = !CallStore.muted
            CallBridge.mute(this, CallStore.muted)
            render()
            MaskedCallPlugin.emit("mute", CallStore.snapshot())
        }
        findViewById<ImageButton>(R.id.btn_speaker).setOnClickListener {
            CallStore.speaker = !CallStore.speaker
            // Speaker on drops the cover and wake lock right away. render() then keeps them off
            // through syncProximity().
            if (CallStore.speaker) releaseProximity()
            CallAudio.applySpeaker(this)
            render()
            MaskedCallPlugin.emit("speaker", CallStore.snapshot())
        }
        findViewById<ImageButton>(R.id.btn_video).setOnClickListener {
            if (CallStore.videoBusy) return@setOnClickListener // swallow double-taps while a video transition is in flight
            toggleVideo()
        }
        // Tapping your own (small) preview flips main ↔ thumbnail once both sides
        // have video; before that it switches camera.
        findViewById<View>(R.id.local_video_host).setOnClickListener {
            if (CallStore.videoOn && CallStore.remoteHasVideo) {
                CallStore.localOnMain = !CallStore.localOnMain
                render()
            } else if (CallStore.videoOn) {
                CallBridge.switchCamera(this)
            }
        }
        findViewById<View>(R.id.btn_switch_camera).setOnClickListener {
            if (!CallStore.videoOn) return@setOnClickListener
            CallBridge.switchCamera(this)
        }
    }

    private fun hangup(event: String) {
        // The event is emitted before the session ends, so its snapshot still carries the
        // pre-hangup state.
        MaskedCallPlugin.emit(event, CallStore.snapshot())
        // This tap is the user's decision, so force-end the call.
        CallSession.end(this, true)
    }

    private fun toggleVideo() {
        val turnOn = !CallStore.videoOn
        if (turnOn && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Ask for the camera; the toggle is retried on grant.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 91)
            return
        }
        // videoBusy is set before render(), so the button shows "Starting…" and further taps are
        // ignored while setVideo runs.
        CallStore.videoBusy = true
        render()
        CallBridge.setVideo(this, turnOn)
    }

    private fun acceptCall() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Audio not granted yet: request it and retry on grant.
            pendingAnswerClick = true
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 90)
            return
        }
        stopRing()
        keepOverLockscreen()
        CallSession.markConnecting(this)
        CallBridge.answer(this)
        MaskedCallPlugin.emit("accept", CallStore.snapshot())
        keepOverLockscreen()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for a single permission, so only the first result is read. An empty
        // result, as on a cancelled dialog, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // The pending flag is cleared even on denial, so a later grant for code 90 does not answer
        // the call by itself.
        if (requestCode == 90 && pendingAnswerClick) {
            pendingAnswerClick = false
            if (granted) acceptCall()
            // denied: leave the screen up with Accept still available.
        }
        // No pending flag is kept for the camera. Any grant for code 91 re-runs toggleVideo(),
        // which re-reads videoOn to pick the direction.
        if (requestCode == 91 && granted) {
            // Camera granted — retry the video toggle.
            toggleVideo()
        }
    }

    /**
     * Show or clear the incoming-call notification to match the *current* call
     * state:
     *  - still RINGING → (re)post it unless it's already the incoming one.
     *  - connecting/active → leave it alone.
     *  - anything else → cancel it.
     */
    private fun syncIncomingChip() {
        when (CallStore.phase) {
            "ringing" -> if (CallNotifier.kind != CallNotifier.Kind.INCOMING) {
                // Both the full-screen and running flags follow incomingFullScreen.
                CallNotifier.showIncoming(this, CallStore.incomingFullScreen, CallStore.incomingFullScreen)
            }
            "connecting", "active" -> {}
            else -> CallNotifier.cancel(this)
        }
    }

    fun render() {
        // Repaints must never crash the activity mid-call.
        try {
            renderInner()
        } catch (_: Exception) {}
    }

    private fun renderInner() {
        keepOverLockscreen()
        val name = CallStore.extras.getString("name", "Incoming call") ?: "Incoming call"
        val handle = CallStore.extras.getString("handle", "") ?: ""
        val brand = CallStore.brand.ifBlank { "Acmetel" }
        val status = statusText()
        val videoStage = CallStore.videoStage
        val active = CallStore.phase == "active"

        // Audio identity block (hidden while a video stage owns the top).
        findViewById<TextView>(R.id.name).text = name
        findViewById<TextView>(R.id.handle).text = handle
        findViewById<TextView>(R.id.brand).text = brand
        findViewById<TextView>(R.id.status).let { tv ->
            tv.text = status
            // These are ARGB ints. The idle colour is white with alpha 0x9E (158/255, about 62%).
            tv.setTextColor(if (active) 0xFF69F0AE.toInt() else 0x9EFFFFFF.toInt())
        }
        // Mirror the header onto the video overlay (single identity source).
        findViewById<TextView>(R.id.video_name).text = name
        findViewById<TextView>(R.id.video_brand).text = brand
        findViewById<TextView>(R.id.video_status).text = status
        findViewById<LinearLayout>(R.id.audio_identity).visibility =
            if (videoStage) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.video_identity).visibility =
            if (videoStage) View.VISIBLE else View.GONE

        // Phase → which controls show.
        val ringingCtrl = findViewById<LinearLayout>(R.id.row_ringing)
        val liveCtrl = findViewById<LinearLayout>(R.id.row_live)
        val muteW = findViewById<LinearLayout>(R.id.wrap_mute)
        val speakerW = findViewById<LinearLayout>(R.id.wrap_speaker)
        val videoW = findViewById<LinearLayout>(R.id.wrap_video)
        val cancelW = findViewById<LinearLayout>(R.id.wrap_hangup_inline)
        val hangupW = findViewById<LinearLayout>(R.id.wrap_hangup)
        when (CallStore.phase) {
            "ringing" -> {
                // An outgoing call that is still ringing shows the live row with only the inline
                // Cancel.
                ringingCtrl.visibility = if (CallStore.outgoing) View.GONE else View.VISIBLE
                liveCtrl.visibility = if (CallStore.outgoing) View.VISIBLE else View.GONE
                muteW.visibility = View.GONE
                speakerW.visibility = View.GONE
                videoW.visibility = View.GONE
                cancelW.visibility = View.VISIBLE
                hangupW.visibility = View.GONE
                findViewById<TextView>(R.id.lbl_hangup_inline).text = "Cancel"
            }
            "connecting" -> {
                // Answered but not yet connected: mute/speaker and an inline
                // Cancel/End, no video yet.
                ringingCtrl.visibility = View.GONE
                liveCtrl.visibility = View.VISIBLE
                muteW.visibility = View.VISIBLE
                speakerW.visibility = View.VISIBLE
                videoW.visibility = View.GONE
                cancelW.visibility = View.VISIBLE
                hangupW.visibility = View.GONE
                findViewById<TextView>(R.id.lbl_hangup_inline).text =
                    if (CallStore.outgoing) "Cancel" else "End"
            }
            "active" -> {
                ringingCtrl.visibility = View.GONE
                liveCtrl.visibility = View.VISIBLE
                muteW.visibility = View.VISIBLE
                speakerW.visibility = View.VISIBLE
                videoW.visibility = View.VISIBLE
                cancelW.visibility = View.GONE
                hangupW.visibility = View.VISIBLE
                // The first increment comes 1 s after the call turns active, so the display starts
                // at 00:00.
                if (!ticking) { ticking = true; timer.postDelayed(tick, 1000) }
            }
            else -> {
                // ended
                ringingCtrl.visibility = View.GONE
                liveCtrl.visibility = View.GONE
                hangupW.visibility = View.GONE
                ticking = false
                // closing makes sure finish() is posted only once, even though every later render
                // still lands in this branch.
                if (!closing) {
                    closing = true
                    // Brief beat so the "Call ended" state registers, then close.
                    timer.postDelayed({ finish() }, 800)
                }
            }
        }

        // Banners.
        findViewById<LinearLayout>(R.id.banner_muted).visibility =
            if (CallStore.peerMuted) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.banner_peer_video).visibility =
            if (CallStore.remoteHasVideo && !CallStore.videoOn && active) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_switch_camera).visibility =
            if (CallStore.videoOn) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.banner_hint).visibility =
            if (CallStore.videoHint.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.banner_hint_text).text = CallStore.videoHint
        // The seller hint shows only on an active call with no video on either side.
        findViewById<TextView>(R.id.sell_hint).visibility =
            if (active && !CallStore.videoOn && !CallStore.remoteHasVideo) View.VISIBLE else View.GONE

        // Control states.
        findViewById<ImageButton>(R.id.btn_mute).let { b ->
            val tv = findViewById<TextView>(R.id.lbl_mute)
            if (CallStore.muted) {
                b.setBackgroundResource(R.drawable.bg_circle_chip_muted)
                b.setImageResource(R.drawable.ic_mic_off)
                tv.text = "Unmute"
            } else {
                b.setBackgroundResource(R.drawable.bg_circle_chip)
                b.setImageResource(R.drawable.ic_mic)
                tv.text = "Mute"
            }
        }
        findViewById<ImageButton>(R.id.btn_speaker).let { b ->
            val tv = findViewById<TextView>(R.id.lbl_speaker)
            if (CallStore.speaker) {
                b.setBackgroundResource(R.drawable.bg_circle_chip_on)
                b.setImageResource(R.drawable.ic_volume)
                tv.text = "Speaker"
            } else {
                b.setBackgroundResource(R.drawable.bg_circle_chip)
                b.setImageResource(R.drawable.ic_earpiece)
                tv.text = "Phone"
            }
        }
        findViewById<ImageButton>(R.id.btn_video).let { b ->
            val tv = findViewById<TextView>(R.id.lbl_video)
            when {
                CallStore.videoOn -> {
                    b.setBackgroundResource(R.drawable.bg_circle_chip_on)
                    b.setImageResource(R.drawable.ic_videocam)
                    tv.text = "Stop video"
                }
                CallStore.videoBusy -> {
                    b.setBackgroundResource(R.drawable.bg_circle_chip)
                    b.setImageResource(R.drawable.ic_videocam_off)
                    tv.text = "Starting…"
                }
                else -> {
                    b.setBackgroundResource(R.drawable.bg_circle_chip)
                    b.setImageResource(R.drawable.ic_videocam_off)
                    tv.text = "Video"
                }
            }
        }

        // Keep the screen on for video or speaker; otherwise let it time out.
        if (!CallStore.videoStage && !CallStore.speaker) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Held-to-ear screen cover is only for handset calls, not video stage.
        syncProximity()

        // Outgoing ringback follows the current phase on every render.
        CallRingback.sync()
        // No ringtone unless we're laying out "incoming".
        if (CallStore.phase != "ringing" || CallStore.outgoing) stopRing()
        syncPulse()

        // Video hosts — render owns their visibility so the stage turns on AND
        // back off correctly after a local/remote stop.
        val remote = findViewById<FrameLayout>(R.id.remote_video_host)
        val local = findViewById<FrameLayout>(R.id.local_video_host)
        CallVideo.sync(this, remote, local)
    }

    /** Explicit status text if set, otherwise derived from the phase (timer when active). */
    private fun statusText(): String {
        val explicit = CallStore.statusText
        if (explicit.isNotEmpty()) return explicit
        return when (CallStore.phase) {
            "ringing" -> if (CallStore.outgoing) "Calling…" else "Incoming call"
            "connecting" -> if (CallStore.outgoing) "Calling…" else "Connecting audio…"
            "active" -> if (CallStore.videoBusy) "Starting camera…" else {
                // Worked example: 125 seconds gives m = 2, s = 5, shown as "02:05". Minutes are
                // not capped, so 6000 seconds shows "100:00".
                val m = CallStore.seconds / 60
                val s = CallStore.seconds % 60
                "%02d:%02d".format(m, s)
            }
            else -> "Call ended"
        }
    }

    // ── Ringing pulse (avatar rings + big answer/decline buttons) ─────────────
    private fun syncPulse() {
        val ringingOrConnecting = CallStore.phase == "ringing" || CallStore.phase == "connecting"
        val ringingIncoming = CallStore.phase == "ringing" && !CallStore.outgoing

        // Avatar rings: while ringing or connecting.
        pulseAvatar(ringingOrConnecting)

        // Big answer/decline pulse rings: incoming only (NOT outgoing).
        pulsePair(
            findViewById(R.id.pulse_answer_outer),
            findViewById(R.id.pulse_answer_inner),
            ringingIncoming,
        )
        pulsePair(
            findViewById(R.id.pulse_decline_outer),
            findViewById(R.id.pulse_decline_inner),
            ringingIncoming,
        )
        // Clearing buttonPulsing stops the button ring loops at their next end action.
        if (!ringingIncoming) {
            buttonPulsing = false
            return
        }
        if (!buttonPulsing) {
            buttonPulsing = true
            // Inner rings start 380 ms after the outer ones so the two expand out of step.
            expandRing(findViewById(R.id.pulse_answer_outer), 0)
            expandRing(findViewById(R.id.pulse_answer_inner), 380)
            expandRing(findViewById(R.id.pulse_decline_outer), 0)
            expandRing(findViewById(R.id.pulse_decline_inner), 380)
        }
    }

    private fun pulseAvatar(on: Boolean) {
        val ring1 = findViewById<View>(R.id.pulse_outer)
        val ring2 = findViewById<View>(R.id.pulse_inner)
        val avatar = findViewById<ImageView>(R.id.avatar)
        if (!on) {
            avatarPulse?.cancel()
            avatarPulse = null
            ring1.animate().cancel()
            ring2.animate().cancel()
            ring1.visibility = View.GONE
            ring2.visibility = View.GONE
            avatar.scaleX = 1f
            avatar.scaleY = 1f
            pulsing = false
            return
        }
        ring1.visibility = View.VISIBLE
        ring2.visibility = View.VISIBLE
        if (avatarPulse == null) {
            val sx = ObjectAnimator.ofFloat(avatar, View.SCALE_X, 0.94f, 1.08f)
            val sy = ObjectAnimator.ofFloat(avatar, View.SCALE_Y, 0.94f, 1.08f)
            listOf(sx, sy).forEach {
                it.duration = 1100
                it.repeatCount = ValueAnimator.INFINITE
                it.repeatMode = ValueAnimator.REVERSE
                it.interpolator = AccelerateDecelerateInterpolator()
            }
            avatarPulse = AnimatorSet().apply { playTogether(sx, sy) }
            avatarPulse?.start()
        }
        // pulsing keeps each render from starting another ring chain. The loop keeps itself going
        // through expandRing's end action.
        if (!pulsing) {
            pulsing = true
            expandRing(ring1, 0)
            expandRing(ring2, 420)
        }
    }

    private fun pulsePair(outer: View, inner: View, on: Boolean) {
        if (!on) {
            outer.animate().cancel()
            inner.animate().cancel()
            outer.visibility = View.GONE
            inner.visibility = View.GONE
        } else {
            outer.visibility = View.VISIBLE
            inner.visibility = View.VISIBLE
        }
    }

    /**
     * Each pass runs from scale 0.72 and alpha 0.55 to scale 1.18 and alpha 0 over 1200 ms. The
     * delay applies only to the first pass, because loops restart with 0.
     */
    private fun expandRing(v: View, delay: Long) {
        v.scaleX = 0.72f
        v.scaleY = 0.72f
        v.alpha = 0.55f
        v.animate()
            .scaleX(1.18f)
            .scaleY(1.18f)
            .alpha(0f)
            .setDuration(1200)
            .setStartDelay(delay)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Avatar rings loop while pulsing; all other rings while buttonPulsing.
                val avatarRing = v.id == R.id.pulse_outer || v.id == R.id.pulse_inner
                // The flags are checked when each pass ends, so clearing them stops the loop after
                // the current pass.
                if (avatarRing && pulsing) expandRing(v, 0)
                if (!avatarRing && buttonPulsing) expandRing(v, 0)
            }
            .start()
    }

    private fun startRing() {
        // A ringtone that is already playing is not replaced.
        if (ringtone?.isPlaying == true) return
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // getRingtone can return null, and the ?. calls then do nothing.
            ringtone = RingtoneManager.getRingtone(this, uri)
            ringtone?.play()
        } catch (_: Exception) {}
    }

    private fun stopRing() {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
    }

    /** Make the ring/avatar frames and call buttons round regardless of their XML shape. */
    private fun clipCircles() {
        for (id in listOf(
            R.id.avatar, R.id.pulse_outer, R.id.pulse_inner,
            R.id.pulse_answer_outer, R.id.pulse_answer_inner,
            R.id.pulse_decline_outer, R.id.pulse_decline_inner,
            R.id.btn_answer, R.id.btn_decline,
        )) {
            findViewById<View>(id).clipOval()
        }
    }

    private fun View.clipOval() {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
        // The oval is built from the view's current size, so it is invalidated on every layout
        // change.
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.invalidateOutline() }
    }

    private fun circleCrop(src: Bitmap): Bitmap {
        // Worked example: a 400×300 source gives a 300×300 output. It is drawn at x = −50, which
        // centres the crop horizontally.
        val size = min(src.width, src.height)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val path = Path().apply { addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CW) }
        canvas.clipPath(path)
        canvas.drawBitmap(src, -((src.width - size) / 2f), -((src.height - size) / 2f), Paint(Paint.ANTI_ALIAS_FLAG))
        return out
    }

    private fun loadAvatar() {
        val url = (CallStore.extras.getString("avatar", "") ?: "")
        // Only values starting with "http" are fetched. An empty or other value keeps the
        // placeholder.
        if (!url.startsWith("http")) return
        val img = findViewById<ImageView>(R.id.avatar)
        // The network read runs off the main thread, and the view is touched only inside
        // runOnUiThread.
        thread {
            try {
                val stream = URL(url).openStream()
                // decodeStream returns null for data it cannot decode, which leaves the
                // placeholder in place.
                val bmp = stream.use { BitmapFactory.decodeStream(it) } ?: return@thread
                val cropped = circleCrop(bmp)
                runOnUiThread {
                    img.setImageBitmap(cropped)
                    img.setPadding(0, 0, 0, 0)
                    img.scaleType = ImageView.ScaleType.CENTER_CROP
                    img.clipOval()
                }
            } catch (_: Exception) {}
        }
    }

    /** Let this Activity render on top of the lock screen. */
    private fun showOverLockscreen() = keepOverLockscreen()

    // If a live or incoming call screen ended up behind the keyguard while the
    // screen is on, bring it back to the front once (debounced).
    private fun recoverIfBehindLock() {
        // While nearEar is set, the cover is up on purpose, so losing focus is not treated as
        // being stuck behind the keyguard.
        if (isFinishing || recoveringOverLock || nearEar) return
        val inCall = CallStore.phase == "connecting" || CallStore.phase == "active" ||
            (CallStore.phase == "ringing" && !CallStore.outgoing)
        if (!inCall) return
        val keyguardLocked = try {
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        } catch (_: Exception) {
            false
        }
        val screenInteractive = try {
            (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        } catch (_: Exception) {
            true
        }
        // Recovery runs only when the device is locked and the screen is on. A failed keyguard
        // query counts as unlocked, so recovery is skipped.
        if (keyguardLocked && screenInteractive) {
            recoveringOverLock = true
            keepOverLockscreen()
            window.decorView.post {
                keepOverLockscreen()
                CallSession.bringToFront(this, "answered")
                // The debounce ends 800 ms after the front-bring, or sooner if focus comes back
                // (onWindowFocusChanged clears it).
                window.decorView.postDelayed({ recoveringOverLock = false }, 800)
            }
        }
    }
}
