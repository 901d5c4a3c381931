package com.dordalix.masked_call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Incoming and ongoing call notifications.
 *
 * Every call notification is posted under one id and handed to
 * CallForegroundService, which attaches it as its foreground notification.
 */
internal object CallNotifier {

    private const val CHANNEL = "dordalix_incoming_v2"
    const val CHANNEL_ONGOING = "dordalix_ongoing_v1"
    // Public so the call FGS can startForeground with the SAME id we post.
    const val NOTIF_ID = 7101

    enum class Kind { INCOMING, ONGOING }
    @Volatile var kind: Kind? = null
        private set

    // The last notification we posted — so the FGS can (re)attach it as a
    // foreground notification.
    @Volatile var posted: Notification? = null
        private set

    /**
     * Incoming call. [fullScreen] = post the full-screen path; [activityShowing]
     * = our own call Activity is on screen, so the notification goes out as a
     * quiet row on the ongoing channel without a full-screen intent. Without
     * [fullScreen], a CallStyle (or plain action-button) notification is used.
     */
    fun showIncoming(context: Context, fullScreen: Boolean, activityShowing: Boolean = false) {
        ensureChannel(context)
        // Bundle.getString returns the default when the key is missing or null. An empty handle
        // falls back to "Incoming call" below.
        val name = CallStore.extras.getString("name", "Incoming call")
        val sub = CallStore.extras.getString("handle", "")

        // Tap opens the call screen in the current phase; Answer launches it
        // straight in the connecting state.
        val openIntent = activityIntent(context)
        val answerIntent = answerActivityIntent(context)
        val decline = actionIntent(context, "com.dordalix.masked_call.DECLINE")

        // Full-screen path while our call screen is already showing.
        val suppress = fullScreen && activityShowing
        val b = NotificationCompat.Builder(context, if (suppress) CHANNEL_ONGOING else CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(name)
            .setContentText(sub.ifEmpty { "Incoming call" })
            .setCategory(NotificationCompat.CATEGORY_CALL)
            // While our ringing screen is up the notification is a passive
            // mirror below it: no heads-up.
            .setPriority(if (suppress) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .setColor(0xFF1A1A2E.toInt())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE,
            )

        if (fullScreen) {
            // This notification makes no sound or vibration, even on the ringing channel.
            b.setSilent(true)
                .setOnlyAlertOnce(true)
                // Full-screen intent only while our call screen is not showing.
                .apply { if (!suppress) setFullScreenIntent(openIntent, /* highPriority = */ true) }
                .addAction(0, "Decline", decline)
                .addAction(0, "Answer", answerIntent)
            // API 34+: warn when the full-screen intent permission is missing.
            if (!suppress && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    val nm = context.getSystemService(NotificationManager::class.java)
                    // Without this permission the full-screen intent is not used to show the call
                    // screen. The notification is still posted, and the missing permission is only
                    // logged.
                    if (nm != null && !nm.canUseFullScreenIntent()) {
                        Log.w("MaskedCallNotify", "lock screen calls need full-screen intent permission")
                    }
                } catch (_: Exception) {}
            }
        } else {
            // Not full-screen: CallStyle on API 31+, plain action buttons below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caller = Person.Builder().setName(name).setImportant(true).build()
                // CallStyle supplies its own Decline and Answer buttons, so none are added here.
                b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answerIntent))
            } else {
                b.addAction(0, "Decline", decline)
                b.addAction(0, "Answer", answerIntent)
            }
        }

        kind = Kind.INCOMING
        postCall(context, b.build())
    }

    /** Quiet ongoing-call notification with "Open call" and "End call" actions. */
    fun showOngoing(context: Context, text: String) {
        ensureChannel(context)
        // Clear the previous call row before posting the ongoing one.
        try {
            NotificationManagerCompat.from(context).cancel(NOTIF_ID)
        } catch (_: Exception) {}
        val name = CallStore.extras.getString("name", "Call")
        val b = NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle("On a call")
            .setContentText(if (!name.isNullOrBlank()) name else text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(activityIntent(context))
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE,
            )
            .addAction(
                0,
                "Open call",
                actionIntent(context, "com.dordalix.masked_call.OPEN"),
            )
            .addAction(
                0,
                "End call",
                actionIntent(context, "com.dordalix.masked_call.HANGUP"),
            )
        kind = Kind.ONGOING
        postCall(context, b.build())
    }

    fun cancel(context: Context) {
        // While the service runs, this row is its foreground notification, so the service is
        // stopped before the id is cancelled.
        kind = null
        CallForegroundService.stop(context)
        // Cleared after stopping, so a service start still pending finds null and stops itself.
        posted = null
        try {
            NotificationManagerCompat.from(context).cancel(NOTIF_ID)
        } catch (_: Exception) {}
        // Also cancel through NotificationManager directly.
        try {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(NOTIF_ID)
        } catch (_: Exception) {}
    }

    /** Posts the notification under the call id without the foreground service. */
    fun notifyPlain(context: Context, n: Notification) {
        try {
            NotificationManagerCompat.from(context).notify(NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    private fun postCall(context: Context, n: Notification) {
        // Set before starting the service so its onStartCommand finds this notification.
        posted = n
        CallForegroundService.start(context) // it re-posts via startForeground
        // Also posted directly, so the row appears even if the service starts late or not at all.
        // The shared id prevents a duplicate.
        notifyPlain(context, n)
    }

    /**
     * Request code 11 differs from the Answer intent's 12. With FLAG_UPDATE_CURRENT, an equal code
     * would let one replace the other's extras.
     */
    private fun activityIntent(context: Context): PendingIntent {
        val launch = MaskedCallPlugin.launch(context, CallStore.phase)
        return PendingIntent.getActivity(
            context,
            11,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Answer action: launches the call screen in the "connecting" phase. */
    private fun answerActivityIntent(context: Context): PendingIntent {
        val launch = MaskedCallPlugin.launch(context, "connecting")
        return PendingIntent.getActivity(
            context,
            12,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Broadcast to CallActionReceiver for a notification action. */
    private fun actionIntent(context: Context, action: String): PendingIntent {
        val i = Intent(context, CallActionReceiver::class.java).setAction(action)
        // From API 31 a PendingIntent must declare its mutability explicitly.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_IMMUTABLE
        }) or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(
            context,
            (action.hashCode() and 0x7fffffff),
            i,
            flags,
        )
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; older versions take sound and priority
        // from the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val ch = NotificationChannel(
            CHANNEL,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "DordaLix incoming calls"
            setSound(sound, attrs)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Re-creating an existing channel leaves its sound and importance unchanged, so calling
        // this on every post is harmless.
        nm.createNotificationChannel(ch)
        // Silent, low-importance channel for the in-call row.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ONGOING,
                "On a call",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "DordaLix in-call"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            },
        )
    }
}
