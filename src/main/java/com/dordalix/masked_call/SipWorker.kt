package com.dordalix.masked_call

import android.util.Log
import java.util.concurrent.Executors

/**
 * رشتهٔ واحد برای همهٔ کارِ سیگنالینگ SIP؛ هر کار روی همین صف سریالی می‌رود.
 */
object SipWorker {
    private val exec = Executors.newSingleThreadExecutor { Thread(it, "masked-sip").apply { isDaemon = true } }
    fun run(block: () -> Unit) {
        // Calls made on the worker run at once instead of queuing behind pending tasks.
        if (Thread.currentThread().name == "masked-sip") safe(block) else exec.execute { safe(block) }
    }
    private fun safe(block: () -> Unit) {
        // Failures are logged and swallowed. Callers never see them.
        try { block() } catch (e: Throwable) { Log.e("MaskedCallSip", "sip worker", e) }
    }
}
