/*
 * Holds the state of one call in process-wide mutable fields and converts it to and from
 * string-keyed maps and an Android Bundle. putAll starts a new call: it rebuilds the identity
 * extras from a map, filling defaults, and resets every other field. applyUi then merges partial
 * updates, changing only fields whose keys are present, and keeps the phase from falling back to
 * ringing once it is connecting or active. snapshot returns identity, phase and control values as
 * a map.
 */
package com.dordalix.masked_call

import android.os.Bundle

object CallStore {
    /**
     * These keys name the Bundle entries and the snapshot map keys, and they match the literal
     * input keys that putAll reads.
     */
    const val EXTRA_ID = "id"
    const val EXTRA_NAME = "name"
    const val EXTRA_HANDLE = "handle"
    const val EXTRA_AVATAR = "avatar"
    const val EXTRA_CALLER = "caller_extension"
    const val EXTRA_ORDER = "order_id"
    const val EXTRA_CONTEXT = "call_context"
    const val EXTRA_PHASE = "phase"
    const val EXTRA_OUTGOING = "outgoing"

    const val PHASE_RINGING = "ringing"
    const val PHASE_CONNECTING = "connecting"
    const val PHASE_ACTIVE = "active"
    const val PHASE_ENDED = "ended"

    /**
     * applyUi accepts any non-empty phase string, not only the four constants below.
     */
    var phase: String = PHASE_RINGING
    var muted: Boolean = false
    var speaker: Boolean = false
    var seconds: Int = 0
    var extras: Bundle = Bundle()
    var statusText: String = ""
    var outgoing: Boolean = false
    var incomingFullScreen: Boolean = false
    var brand: String = "DordaLix"

    /** Remote answered or join succeeded. */
    var remoteAnswered: Boolean = false

    var audioRoute: String = "earpiece"

    var videoOn: Boolean = false
    /** Start/stop operation in progress. */
    var videoBusy: Boolean = false
    /** Peer is sending video. */
    var remoteHasVideo: Boolean = false
    /** Local preview is shown on the main surface. */
    var localOnMain: Boolean = false
    var peerMuted: Boolean = false
    var videoHint: String = ""
    /** Rear camera by default. */
    var usingFrontCamera: Boolean = false

    /** Last known stream and track ids. */
    var localStreamId: String = ""
    var remoteStreamId: String = ""
    var localTrackId: String = ""
    var remoteTrackId: String = ""
    var localOwner: String = ""
    var remoteOwner: String = ""

    /**
     * True when either side has video. For example, if the local camera is off but the peer is
     * sending, this is still true.
     */
    val videoStage: Boolean get() = videoOn || remoteHasVideo

    fun setRemoteVideoVisible(on: Boolean) {
        // Only a false-to-true change resets localOnMain. A repeated true keeps a swap the user
        // has already made.
        if (on && !remoteHasVideo) {
            // Peer video just appeared — lead with remote on the main surface.
            localOnMain = false
        }
        remoteHasVideo = on
    }

    fun putAll(data: Map<String, Any?>) {
        val b = Bundle()
        // Missing or null values become "", except the name, which defaults to "Incoming call".
        // Non-string values are stored through toString.
        b.putString(EXTRA_ID, data["id"]?.toString() ?: "")
        b.putString(EXTRA_NAME, data["name"]?.toString() ?: "Incoming call")
        b.putString(EXTRA_HANDLE, data["handle"]?.toString() ?: "")
        b.putString(EXTRA_AVATAR, data["avatar"]?.toString() ?: "")
        b.putString(EXTRA_CALLER, data["caller_extension"]?.toString() ?: "")
        b.putString(EXTRA_ORDER, data["order_id"]?.toString() ?: "")
        b.putString(EXTRA_CONTEXT, data["call_context"]?.toString() ?: "")
        extras = b
        phase = data["phase"]?.toString() ?: PHASE_RINGING
        // Only the boolean true or the exact string "true" counts. Values such as "TRUE" or "1"
        // give false.
        outgoing = data["outgoing"] == true || data["outgoing"] == "true"
        incomingFullScreen = false
        statusText = data["status"]?.toString() ?: ""
        // A blank or missing brand falls back to the default.
        brand = data["brand"]?.toString()?.takeIf { it.isNotBlank() } ?: "DordaLix"
        // The remaining fields are reset so that flags from a previous call do not carry into this
        // one.
        muted = false
        speaker = false
        remoteAnswered = false
        seconds = 0
        audioRoute = "earpiece"
        videoOn = false
        videoBusy = false
        remoteHasVideo = false
        localOnMain = false
        peerMuted = false
        videoHint = ""
        usingFrontCamera = false
        localStreamId = ""
        remoteStreamId = ""
        localTrackId = ""
        remoteTrackId = ""
        localOwner = ""
        remoteOwner = ""
    }

    fun applyUi(data: Map<String, Any?>) {
        val incomingPhase = data["phase"]?.toString()
        // Once the call is active, an incoming "ringing" or "connecting" phase changes nothing.
        // While connecting, an incoming "ringing" keeps the phase and may only update the status
        // text. Any other incoming phase, such as "ended", is applied.
        if (phase == PHASE_CONNECTING || phase == PHASE_ACTIVE) {
            if (incomingPhase == PHASE_RINGING || incomingPhase == PHASE_CONNECTING && phase == PHASE_ACTIVE) {
                // Once local audio is active/connecting, ignore stale ringback UI.
                if (phase != PHASE_ACTIVE || data["status"]?.toString().isNullOrEmpty()) {
                    if (phase == PHASE_CONNECTING) {
                        val st = data["status"]?.toString() ?: ""
                        // For example, "Ringing…" is dropped while connecting, but "Connecting"
                        // replaces the status text.
                        if (!st.contains("Ringing") && !st.contains("Incoming") && st.isNotEmpty()) {
                            statusText = st
                        }
                    }
                }
            } else {
                // An empty phase leaves the phase unchanged. A present but empty status still
                // clears the text.
                if (incomingPhase != null && incomingPhase.isNotEmpty()) phase = incomingPhase
                data["status"]?.toString()?.let { statusText = it }
            }
        } else {
            if (incomingPhase != null && incomingPhase.isNotEmpty()) phase = incomingPhase
            data["status"]?.toString()?.let { statusText = it }
        }
        (data["seconds"] as? Number)?.toInt()?.let { seconds = it }
        data["brand"]?.toString()?.let { if (it.isNotEmpty()) brand = it }
        // An empty name is ignored, but the handle below may be set to "".
        data["name"]?.toString()?.let { if (it.isNotEmpty()) extras.putString(EXTRA_NAME, it) }
        data["handle"]?.toString()?.let { extras.putString(EXTRA_HANDLE, it) }
        // A present key with any value other than true or "true" sets the flag to false. An absent
        // key leaves it untouched.
        if (data["muted"] != null) muted = data["muted"] == true || data["muted"] == "true"
        if (data["speaker"] != null) speaker = data["speaker"] == true || data["speaker"] == "true"
        data["audioRoute"]?.toString()?.let { if (it.isNotEmpty()) audioRoute = it }
        if (data["videoOn"] != null) videoOn = data["videoOn"] == true || data["videoOn"] == "true"
        if (data["videoBusy"] != null) videoBusy = data["videoBusy"] == true || data["videoBusy"] == "true"
        if (data["remoteHasVideo"] != null) {
            // This goes through setRemoteVideoVisible so that the localOnMain rule applies.
            setRemoteVideoVisible(data["remoteHasVideo"] == true || data["remoteHasVideo"] == "true")
        }
        if (data["peerMuted"] != null) peerMuted = data["peerMuted"] == true || data["peerMuted"] == "true"
        data["videoHint"]?.toString()?.let { videoHint = it }
        if (data["usingFrontCamera"] != null) {
            usingFrontCamera = data["usingFrontCamera"] == true || data["usingFrontCamera"] == "true"
        }
        // Stream, track and owner ids are overwritten whenever their key is present, even with "".
        data["localStreamId"]?.toString()?.let { localStreamId = it }
        data["remoteStreamId"]?.toString()?.let { remoteStreamId = it }
        data["localTrackId"]?.toString()?.let { localTrackId = it }
        data["remoteTrackId"]?.toString()?.let { remoteTrackId = it }
        data["localOwner"]?.toString()?.let { localOwner = it }
        data["remoteOwner"]?.toString()?.let { remoteOwner = it }
    }

    fun snapshot(): Map<String, Any?> {
        // Only identity, phase, mute, speaker, seconds and videoOn are exported. Missing Bundle
        // entries read as "".
        return mapOf(
            EXTRA_ID to extras.getString(EXTRA_ID, ""),
            EXTRA_NAME to extras.getString(EXTRA_NAME, ""),
            EXTRA_HANDLE to extras.getString(EXTRA_HANDLE, ""),
            EXTRA_AVATAR to extras.getString(EXTRA_AVATAR, ""),
            EXTRA_CALLER to extras.getString(EXTRA_CALLER, ""),
            EXTRA_ORDER to extras.getString(EXTRA_ORDER, ""),
            EXTRA_CONTEXT to extras.getString(EXTRA_CONTEXT, ""),
            EXTRA_PHASE to phase,
            "muted" to muted,
            "speaker" to speaker,
            "seconds" to seconds,
            "videoOn" to videoOn,
        )
    }
}
