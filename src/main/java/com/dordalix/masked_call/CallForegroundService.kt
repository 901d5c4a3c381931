package com.dordalix.masked_call

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that shows whatever CallNotifier.posted holds; it has nothing else to show.
 */
class CallForegroundService : Service() {

    companion object {
        fun start(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, CallForegroundService::class.java)
            try {
                // If the foreground start is refused, the posted call row is still shown as a
                // plain notification.
                ContextCompat.startForegroundService(app, intent)
            } catch (_: Exception) {
                val n = CallNotifier.posted
                if (n != null) CallNotifier.notifyPlain(app, n)
            }
        }

        fun stop(context: Context) {
            try {
                context.applicationContext.stopService(
                    Intent(context.applicationContext, CallForegroundService::class.java),
                )
            } catch (_: Exception) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = CallNotifier.posted
        // Nothing to show, because the call was cancelled before the service started. A service
        // started through startForegroundService must still call startForeground, so it does with
        // a bare row, then leaves the foreground state with it and stops; START_NOT_STICKY keeps
        // the system from restarting an empty service.
        if (n == null) {
            try {
                startForeground(
                    CallNotifier.NOTIF_ID,
                    NotificationCompat.Builder(this, CallNotifier.CHANNEL_ONGOING)
                        .setSmallIcon(android.R.drawable.sym_call_outgoing).build(),
                )
            } catch (_: Exception) {}
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
            return START_NOT_STICKY
        }
        // A service started through startForegroundService must call startForeground promptly, so
        // this runs before anything else.
        startAsCall(n)
        // Incoming full-screen call with no call screen up yet: wake the
        // screen and launch the ringing UI.
        if (CallStore.phase == "ringing" && !CallStore.outgoing &&
            CallStore.incomingFullScreen && CallActivity.instance == null
        ) {
            CallWakeScreen.turnOn(this)
            try { startActivity(MaskedCallPlugin.launch(this, "ringing")) } catch (_: Exception) {}
        }
        return START_NOT_STICKY
    }

    // On API 34+ the foreground start carries the phone-call service type.
    private fun startAsCall(n: Notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    CallNotifier.NOTIF_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                )
            } else {
                startForeground(CallNotifier.NOTIF_ID, n)
            }
        } catch (_: Exception) {
            // Foreground start refused: post the notification plainly instead.
            CallNotifier.notifyPlain(this, n)
        }
    }
}
