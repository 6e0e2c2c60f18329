/*
 * Splits a character stream into frames that start with '$' and end with '#', then decodes each
 * frame into a heartbeat or a tire reading. feed keeps a partial frame in buf across calls, so
 * text may arrive in any chunking. parse is stateless and returns null for malformed frames.
 */
package com.soldeno.remote.tablet.services.telemetry

/**
 * Tách các khung TPMS dạng `$...#` từ luồng ký tự và phân tích từng khung.
 */
class TpmsParser {
    private val buf = StringBuilder()
    fun feed(text: String, onFrame: (String) -> Unit) {
        for (c in text) {
            // A '$' always starts a new frame and discards any unfinished one. Characters outside
            // a frame are dropped.
            if (c == '$') { buf.setLength(0); buf.append(c) }
            else if (buf.isNotEmpty()) {
                buf.append(c)
                // A frame that grows past MAX_FRAME without a '#' is thrown away.
                if (c == '#') { onFrame(buf.toString()); buf.setLength(0) }
                else if (buf.length > MAX_FRAME) buf.setLength(0)
            }
        }
    }

    sealed interface Frame {
        object Heartbeat : Frame
        data class TireInfo(val position: Int, val tire: Tire) : Frame
    }

    companion object {
        private const val MAX_FRAME = 64
        fun parse(frame: String): Frame? {
            if (frame.length < 2 || frame[0] != '$' || frame.last() != '#') return null
            val kind = frame[1]
            if (kind == 'P') return Frame.Heartbeat
            val position = kind.digitToIntOrNull() ?: return null
            if (position !in 0..3) return null
            // For example, "$10023165#" gives position 1, value 31*10+2 = 312, bar 312/14.5 ≈
            // 21.5, temperature 65-40 = 25 and no alert.
            if (frame.length < 10) return null
            val flagHigh = frame[2].digitToIntOrNull(16) ?: return null
            val flagLow = frame[3].digitToIntOrNull(16) ?: return null
            val units = frame[4].digitToIntOrNull() ?: return null
            val tens = frame.substring(5, 7).toIntOrNull() ?: return null
            val celsius = frame.substring(7, 9).toIntOrNull()?.minus(40) ?: return null
            val psi = tens * 10 + units
            // The mask on flagLow skips its lowest bit, so a flagLow of 1 on its own raises no
            // alert.
            val alert = flagHigh and 15 != 0 || flagLow and 14 != 0
            return Frame.TireInfo(position, Tire(psi / 14.5f, celsius, alert))
        }
    }
}
