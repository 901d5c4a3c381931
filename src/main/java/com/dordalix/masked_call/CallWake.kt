/*
 * Drives call setup from pushes and from dial requests. incoming turns a data push into a ringing
 * CallStore entry on the main thread, then either records a LiveKit room or starts SIP from cached
 * credentials; peerPush maps peer event types to plugin events. A dial stores pendingDest and
 * resets counters, then waits for SIP registration. onRegistered posts readiness, waits for the
 * callee and places the first INVITE, and onInviteFailed retries retryable failures every 2
 * seconds. cancel, or a new pendingDest, stops any pending step.
 */
package com.dordalix.masked_call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread

// Incoming call pushes, peer event pushes, and outgoing
// wake/credential/INVITE timing.

object CallWake {
  /**
   * Volatile because worker threads and main-thread callbacks read it; each dial or incoming push
   * resets it.
   */
  @Volatile var cancelled = false
  /**
   * Makes repeated registration callbacks start only one wait-and-invite thread per dial.
   */
  @Volatile private var waitStarted = false
  private var pendingDest = ""
  private var inviteAttempts = 0
  /**
   * Retry deadline in milliseconds; it stays zero until the callee is ready, so a failure reported
   * before then is final at once.
   */
  private var dialUntil = 0L
  private val main = Handler(Looper.getMainLooper())

  // Data-only FCM push: the call is shown straight from the push payload.
  fun incoming(context: Context, data: Map<String, String>) {
    cancelled = false
    val app = context.applicationContext
    val callerExtension = data["caller_extension"] ?: ""
    // A blank or missing caller_name falls back to a label from caller_role, e.g. role ride_driver
    // gives Driver.
    val name = data["caller_name"].takeUnless { it.isNullOrBlank() }
      ?: when (data["caller_role"]) {
        "vendor" -> "Store"
        "ride_driver" -> "Driver"
        "delivery_man" -> "Delivery"
        "agent" -> "Agent"
        "p2p_user" -> "Peer"
        else -> "Incoming call"
      }
    val ctxKey = data["call_context"] ?: ""
    // call_id wins over order_id; when both are absent the id is empty and the handle falls back
    // to the name.
    val oid = data["call_id"] ?: data["order_id"] ?: ""
    // e.g. context ride with id 42 gives Ride #42; an unknown context gives Order #42.
    val handle = when (ctxKey) {
      "c2c", "marketplace" -> "Marketplace"
      "p2p", "liquidity" -> if (oid.isNotEmpty()) "Deal #$oid" else name
      "ride" -> if (oid.isNotEmpty()) "Ride #$oid" else name
      else -> if (oid.isNotEmpty()) "Order #$oid" else name
    }
    // Only values starting with http are kept; anything else becomes an empty avatar.
    val avatar = (data["caller_image"] ?: data["avatar"] ?: "")
      .takeIf { it.startsWith("http") } ?: ""

    main.post {
      val callId = "$oid|$callerExtension"
      // A push during a connecting or active call does not overwrite that call, but the incoming
      // UI is still presented.
      if (CallStore.phase != "connecting" && CallStore.phase != "active") {
        CallStore.putAll(
          mapOf(
            "id" to callId,
            "name" to name,
            "handle" to handle,
            "avatar" to avatar,
            "caller_extension" to callerExtension,
            "order_id" to oid,
            "call_context" to ctxKey,
            "phase" to "ringing",
          )
        )
        CallStore.outgoing = false
      }
      CallSession.presentIncoming(app)
    }

    // LiveKit calls only remember the room and caller; otherwise SIP is
    // brought up from the cached credentials.
    val livekitRoom = data["livekit_room"] ?: ""
    // Any LiveKit configuration routes the push to LiveKit even without a room in the payload, and
    // SIP is not started.
    if (livekitRoom.isNotEmpty() || LiveKitEngine.configured(app)) {
      LiveKitEngine.rememberIncoming(livekitRoom, callerExtension)
      return
    }
    ensureSip(app)
  }

  // Peer state pushes (ended, mute, video) forwarded as plugin events.
  fun peerPush(context: Context, data: Map<String, String>) {
    // type takes precedence over event; unknown values are ignored.
    when (data["type"] ?: data["event"]) {
      "sip_call_ended" -> {
        CallSession.end(context, false)
        MaskedCallPlugin.emit("sip.ended", emptyMap())
      }
      "sip_call_muted" -> MaskedCallPlugin.emit("sip.peer_mute", mapOf("muted" to true))
      "sip_call_unmuted" -> MaskedCallPlugin.emit("sip.peer_mute", mapOf("muted" to false))
      "sip_call_video_off" -> MaskedCallPlugin.emit("sip.remote_video", mapOf("on" to false))
      "sip_call_video_on" -> MaskedCallPlugin.emit("sip.remote_video", mapOf("on" to true))
    }
  }

  fun dial(context: Context, dest: String, room: String = "") {
    cancelled = false
    pendingDest = dest
    inviteAttempts = 0
    dialUntil = 0
    // Reset so onRegistered can start a new wait for this dial.
    waitStarted = false
    val app = context.applicationContext
    if (room.isNotEmpty() || LiveKitEngine.configured(app)) {
      LiveKitEngine.call(app, dest, room)
      return
    }
    // Set before ensureSip, which replaces it with an equivalent callback.
    NativeSipEngine.onRegistered = { onRegistered(app) }
    if (!ensureSip(app)) {
      MaskedCallPlugin.emit("sip.failed", mapOf("reason" to "no cached SIP credentials"))
      return
    }
    // Already registered: proceed right away.
    if (NativeSipEngine.registered) onRegistered(app)
  }

  fun cancel() {
    cancelled = true
    pendingDest = ""
    waitStarted = false
  }

  fun onRegistered(context: Context) {
    val dest = pendingDest
    // With no pending dial, a registration only announces readiness, as after an incoming push.
    if (dest.isEmpty()) {
      thread { CallApi.postReady(context) }
      return
    }
    // Check and set under one lock so two concurrent callbacks cannot both start the thread.
    synchronized(this) {
      if (waitStarted) return
      waitStarted = true
    }
    thread {
      CallApi.postReady(context)
      // Re-checked after the network call: a cancel or a new dial during postReady stops this
      // thread.
      if (cancelled || pendingDest != dest) return@thread
      NativeSipEngine.prepareMedia()
      // e.g. sip:1001@host gives 1001.
      val calleeId = dest.substringAfter("sip:").substringBefore('@')
      Log.i("MaskedCallWake", "wait callee $calleeId")
      // Cancellation during the wait ends silently; only a real not-ready result emits sip.failed.
      if (!CallApi.waitCalleeReady(context, calleeId) || cancelled) {
        if (!cancelled) {
          MaskedCallPlugin.emit("sip.failed", mapOf(
            "reason" to "The other person is not on the line right now."))
        }
        return@thread
      }
      // Window in which failed INVITEs are retried.
      dialUntil = System.currentTimeMillis() + 45_000
      placeInvite(dest)
    }
  }

  // Retries retryable INVITE failures until the attempt limit or dial deadline.
  fun onInviteFailed(code: Int?) {
    val dest = pendingDest
    if (dest.isEmpty()) return
    if (cancelled) return
    // A null code counts as retryable, like the timeout and unavailable responses.
    val retryable = code == null || code == 408 || code == 404 || code == 480 ||
      code == 503 || code == 410
    // Busy, declined or terminated calls stop silently, as do all other non-retryable codes.
    val busy = code == 486 || code == 603 || code == 487
    if (busy) return
    if (!retryable) return
    // Caps the invites at 16: after attempt 16 or past the 45-second window, one final failure is
    // emitted, using 408 when no code was given.
    if (inviteAttempts >= 16 || System.currentTimeMillis() > dialUntil) {
      MaskedCallPlugin.emit("sip.failed", mapOf(
        "code" to (code ?: 408),
        "reason" to "The other person is not on the line right now.",
        "final" to true))
      return
    }
    // The retry runs 2 seconds later on the main thread and is dropped if the dial was cancelled
    // or its destination changed meanwhile.
    main.postDelayed({
      if (!cancelled && pendingDest == dest) placeInvite(dest)
    }, 2000)
  }

  fun notifyPeer(context: Context, event: String, peer: String) {
    thread { CallApi.peerEvent(context, event, peer) }
  }

  private fun placeInvite(dest: String) {
    if (cancelled) return
    // Counted before sending, so the limit counts every INVITE placed.
    inviteAttempts += 1
    Log.i("MaskedCallWake", "invite $dest attempt=$inviteAttempts")
    NativeSipEngine.invite(dest)
  }

  private fun ensureSip(context: Context): Boolean {
    // Without cached credentials it returns false and SIP stays stopped; dial reports this as
    // sip.failed.
    val args = CallAuthStore.sipArgs(context) ?: run {
      Log.w("MaskedCallWake", "no cached credentials")
      return false
    }
    NativeSipEngine.onRegistered = { onRegistered(context) }
    return NativeSipEngine.start(context, args)
  }
}
