package com.dordalix.masked_call

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Self-managed Telecom connection service: reports the ringing call to the system, and sends
 * Telecom's answer, reject and disconnect down the call screen's paths.
 */
class MaskedConnectionService : ConnectionService() {

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest?,
  ): Connection = CallConnection(applicationContext).also { connection = it }

  private class CallConnection(private val context: Context) : Connection() {
    init {
      connectionProperties = PROPERTY_SELF_MANAGED
      audioModeIsVoip = true
      setRinging()
    }

    // Like the notification's Answer: the call screen, opened connecting, answers the call.
    override fun onAnswer() {
      context.startActivity(MaskedCallPlugin.launch(context, "connecting"))
    }

    override fun onReject() = end("decline")

    override fun onDisconnect() = end("hangup")

    private fun end(event: String) {
      MaskedCallPlugin.emit(event, CallStore.snapshot())
      CallSession.end(context, true)
    }
  }

  companion object {
    @Volatile private var connection: Connection? = null

    /** Registers the self-managed account if needed and reports the ringing call to Telecom. */
    fun addIncoming(context: Context) {
      val app = context.applicationContext
      val telecom = app.getSystemService(TelecomManager::class.java)
      val handle = PhoneAccountHandle(ComponentName(app, MaskedConnectionService::class.java), "masked_call")
      if (telecom.getPhoneAccount(handle) == null) {
        telecom.registerPhoneAccount(
          PhoneAccount.builder(handle, "Masked call")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build(),
        )
      }
      telecom.addNewIncomingCall(handle, Bundle())
    }

    fun markActive() {
      try { connection?.setActive() } catch (_: Exception) {}
    }

    fun hangup() {
      val c = connection ?: return
      connection = null
      try {
        c.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        c.destroy()
      } catch (_: Exception) {}
    }
  }
}
