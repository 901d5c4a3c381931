package com.dordalix.masked_call

/** مدلِ یک پیام SIP. */
data class SipPacket(
    val start: String,
    val headers: Map<String, String>,
    val body: String,
) {
    /**
     * A start line beginning with "SIP/2.0" is a response; every other start line counts as a
     * request.
     */
    val isRequest: Boolean get() = !start.startsWith("SIP/2.0")
    val method: String get() = if (isRequest) start.substringBefore(' ') else ""
    /**
     * "SIP/2.0 180 Ringing" gives 180. Requests and unparsable codes give 0.
     */
    val status: Int get() = if (isRequest) 0 else start.split(" ").getOrNull(1)?.toIntOrNull() ?: 0
    val reason: String get() = if (isRequest) "" else start.substringAfter("SIP/2.0 ").substringAfter(' ')

    fun header(name: String): String = headers.entries.firstOrNull { it.key.equals(name, true) }?.value ?: ""
    /**
     * The compact one-letter header name is used only when the full name is absent or empty.
     */
    val callId: String get() = header("Call-ID").ifEmpty { header("i") }
    val cseq: String get() = header("CSeq")
    /** شمارهٔ ترتیب درخواست. */
    val cseqNum: Int get() = cseq.substringBefore(' ').toIntOrNull() ?: 0
    /**
     * This is uppercased for comparison. With no space, the whole CSeq value is returned.
     */
    val cseqMethod: String get() = cseq.substringAfter(' ').uppercase()
    val from: String get() = header("From").ifEmpty { header("f") }
    val to: String get() = header("To").ifEmpty { header("t") }
    val via: String get() = header("Via").ifEmpty { header("v") }
    val contact: String get() = header("Contact").ifEmpty { header("m") }
    val contentType: String get() = header("Content-Type").ifEmpty { header("c") }

    fun toWire(): String {
        val sb = StringBuilder()
        sb.append(start).append("\r\n")
        for ((k, v) in headers) {
            // Any Content-Length already present is dropped and recomputed below, so it always
            // matches the body.
            if (k.equals("Content-Length", true)) continue
            sb.append(k).append(": ").append(v).append("\r\n")
        }
        // The length is in UTF-8 bytes, not chars. A body of "é" gives 2.
        val len = body.toByteArray(Charsets.UTF_8).size
        sb.append("Content-Length: ").append(len).append("\r\n\r\n").append(body)
        return sb.toString()
    }

    companion object {
        fun parse(raw: String): SipPacket? {
            // CRLF and bare CR are both turned into LF, so the head/body split works for any line
            // ending.
            val norm = raw.replace("\r\n", "\n").replace("\r", "\n")
            // A limit of 2 keeps blank lines inside the body intact.
            val split = norm.split("\n\n", limit = 2)
            val headPart = split[0]
            val body = if (split.size > 1) split[1] else ""
            val lines = headPart.split("\n").filter { it.isNotEmpty() }
            if (lines.isEmpty()) return null
            val headers = mutableMapOf<String, String>()
            for (i in 1 until lines.size) {
                val line = lines[i]
                val idx = line.indexOf(':')
                if (idx < 0) continue
                val k = line.substring(0, idx).trim()
                val v = line.substring(idx + 1).trim()
                val existing = headers.keys.firstOrNull { it.equals(k, true) }
                val multi = k.equals("Via", true) || k.equals("Record-Route", true) || k.equals("Route", true)
                // Repeated Via, Record-Route and Route lines are comma-joined in arrival order
                // under the first-seen key. Other repeats overwrite.
                if (existing != null && multi) headers[existing] = headers[existing] + "," + v else headers[existing ?: k] = v
            }
            return SipPacket(lines[0].trim(), headers, body)
        }

        fun tagOf(header: String): String =
            Regex(";\\s*tag=([^;>\\s]+)").find(header)?.groupValues?.get(1) ?: ""

        /** sip:…@… داخل < > یا یک URI خام. */
        fun addrOf(header: String): String =
            Regex("<(sip:[^>]+)>").find(header)?.groupValues?.get(1)
                ?: Regex("(sip:[^\\s;>]+)").find(header)?.groupValues?.get(1)
                ?: header

        /** شمارهٔ کاربر از یک sip URI. */
        fun userOf(sipUri: String): String =
            sipUri.substringAfter("sip:").substringBefore('@').substringBefore(';')

        /** دایرکشن بلوک m=video: sendonly / inactive / recvonly / sendrecv / none. */
        fun videoDirection(sdp: String): String {
            val vid = videoBlock(sdp) ?: return "none"
            return when {
                vid.isEmpty() -> "inactive" // m=video 0
                vid.contains("a=inactive") -> "inactive"
                vid.contains("a=recvonly") -> "recvonly"
                vid.contains("a=sendonly") -> "sendonly"
                vid.contains("a=sendrecv") -> "sendrecv"
                else -> "sendrecv" // بدون a= → پیش‌فرض
            }
        }

        /** اولین ice-ufrag در SDP. */
        fun iceUfrag(sdp: String): String =
            Regex("a=ice-ufrag:(\\S+)").find(sdp)?.groupValues?.get(1) ?: ""

        /** وجودِ ssrc + msid در بلوک ویدیو یعنی منبعِ ارسالی واقعی هست. */
        fun videoHasSendSsrc(sdp: String): Boolean {
            val vid = videoBlock(sdp) ?: return false
            // msid may appear as its own a=msid line or inside an a=ssrc attribute.
            return vid.contains("a=ssrc:") && (vid.contains("a=msid:") || vid.contains(" msid:"))
        }

        /** اثرانگشتِ رسانهٔ SDP: ufrag|دایرکشن ویدیو|ssrc ارسالی. */
        fun mediaFingerprint(sdp: String): String =
            buildString {
                append(iceUfrag(sdp)).append('|')
                append(videoDirection(sdp)).append('|')
                append(if (videoHasSendSsrc(sdp)) 1 else 0)
            }

        /** آیا این SDP ویدیو ارسال می‌کند. */
        fun sdpSendsVideo(sdp: String): Boolean =
            when (videoDirection(sdp)) {
                "sendonly" -> true
                // sendrecv فقط وقتی واقعاً منبع ارسالی دارد (ssrc+msid)
                "sendrecv" -> videoHasSendSsrc(sdp)
                else -> false
            }

        /**
         * فقط بلوک m=video تا m=بعدی؛ اگر پورت ویدیو 0 باشد رشتهٔ خالی،
         * و اگر m=video نباشد null.
         */
        private fun videoBlock(sdp: String): String? {
            val i = sdp.indexOf("m=video")
            if (i < 0) return null
            val line = sdp.substring(
                i,
                sdp.indexOf('\n', i).let { if (it < 0) sdp.length else it },
            )
            // A video port of 0 means the stream is rejected. The "" is reported as inactive.
            if (line.contains(Regex("m=video\\s+0\\b"))) return ""
            val rest = sdp.substring(i)
            // The search starts at 1 with "\nm=" so the block's own m=video line is skipped. The
            // block stops at the next media section.
            val next = rest.indexOf("\nm=", 1)
            return if (next > 0) rest.substring(0, next) else rest
        }
    }
}
