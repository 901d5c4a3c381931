package com.dordalix.masked_call.example

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dordalix.masked_call.MaskedCallFcmReceiver
import com.dordalix.masked_call.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example, run by stubs/run-example.sh once Kamailio, the backend stand-in and the sipp phone
 * are up: the host attaches the plug-in, saves the call settings, dials the phone through to
 * "sip.media" and hangs up, then takes an incoming call from an FCM push through to ringing.
 */
@RunWith(RobolectricTestRunner::class)
class MaskedCallExample : Host() {
  override fun onEvent(name: String, data: Map<*, *>) = println("event $name $data")

  @Test
  fun run() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    call("saveAuth", auth())

    call("dial", mapOf("dest" to "sip:${settings["PHONE_USER"]}@${settings["SIP_REALM"]}", "name" to "Phone"))
    val outgoing = screen()
    event("sip.media", 60)
    println("screen: ${outgoing.findViewById<TextView>(R.id.status).text}")
    outgoing.findViewById<View>(R.id.btn_hangup).performClick()
    waitFor("the call screen to close") { outgoing.isFinishing }
    println("hung up")

    // The push as Play services delivers it; the phone calls once the app has registered again.
    events.clear()
    app.sendBroadcast(
      Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MaskedCallFcmReceiver::class.java)
        .putExtra("type", "incoming_sip_call").putExtra("caller_extension", settings["PHONE_USER"])
        .putExtra("caller_name", "Phone").putExtra("order_id", "42"),
    )
    event("sip.registered")
    val phone = ProcessBuilder("bash", File(root, "stubs/sip/sipp.sh").path, "caller").inheritIO().start()
    event("sip.invite")
    val ringing = app.getSystemService(NotificationManager::class.java).activeNotifications
    println("ringing: ${ringing.map { it.notification.extras.getString(Notification.EXTRA_TITLE) }}")
    phone.descendants().forEach { it.destroy() }
    call("clearAuth")
  }
}
