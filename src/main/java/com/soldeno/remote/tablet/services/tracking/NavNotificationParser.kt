package com.soldeno.remote.tablet.services.tracking

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Phân tích notification của app dẫn đường → ETA/quãng còn lại.
 *
 * Dữ liệu nằm ở **subText** (vd "19 phút · 10,4 km · 11:33 SA"). Hỗ trợ tiếng Việt + Anh.
 */
object NavNotificationParser {

    /** Tên package Google Maps. */
    const val GOOGLE_MAPS = "com.google.android.apps.maps"

    data class NavInfo(
        /** Chỉ dẫn ở đầu notif, vd "Rẽ phải vào đường Phú Diễn" (có thể null). */
        val instruction: String?,
        val turnDistance: String?,      // "200 m" / "0,3 km" (null nếu chỉ còn quãng)
        val remainingSec: Long,         // thời gian còn lại
        val remainingKm: Double,        // quãng còn lại
        val eta: Long,                  // epochMillis dự kiến đến
    )

    private val distanceRe = Regex("""^(\d+(?:[.,]\d+)?)\s*(km|m|mi|ft)$""", RegexOption.IGNORE_CASE)
    private val hourRe = Regex("""(\d+)\s*(giờ|hours|hour|hrs|hr|h)(?!\p{L})""", RegexOption.IGNORE_CASE)
    private val minRe = Regex("""(\d+)\s*(phút|minutes|minute|mins|min|p)(?!\p{L})""", RegexOption.IGNORE_CASE)
    // giờ đến: "11:33 SA" / "11:33 CH" / "11:33 AM" / "11:33"
    private val clockRe = Regex("""(\d{1,2}):(\d{2})\s*(AM|PM|SA|CH)?""", RegexOption.IGNORE_CASE)

    /** Đổi "HH:mm [SA|CH|AM|PM]" → epochMillis (ngày hôm nay, sang mai nếu đã qua hơn 30 phút). */
    private fun clockToEpoch(m: MatchResult, nowMs: Long, tz: TimeZone): Long {
        var hour = m.groupValues[1].toInt()
        val minute = m.groupValues[2].toInt()
        /**
         * 12 SA becomes 0, 12 CH stays 12, and 1 CH becomes 13.
         */
        when (m.groupValues[3].uppercase()) {
            "AM", "SA" -> if (hour == 12) hour = 0
            "PM", "CH" -> if (hour < 12) hour += 12
        }
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        /**
         * A time up to 30 minutes past stays today. For example, at 23:50 an ETA of "00:10" falls
         * hours earlier today, so it moves to tomorrow.
         */
        if (cal.timeInMillis < nowMs - 30 * 60_000L) cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    private fun toKm(num: String, unit: String): Double {
        // "10,4" becomes 10.4.
        val v = num.replace(',', '.').toDoubleOrNull() ?: 0.0
        return when (unit.lowercase()) {
            "m" -> v / 1000.0
            "mi" -> v * 1.609344
            "ft" -> v * 0.0003048
            else -> v // km
        }
    }

    /**
     * Trả [NavInfo] nếu notification là dẫn đường có đủ quãng + thời gian còn lại, ngược lại null.
     */
    fun parse(title: CharSequence?, text: CharSequence?, subText: CharSequence?, nowMs: Long, tz: TimeZone = TimeZone.getDefault()): NavInfo? {
        val sub = subText?.toString()?.trim().orEmpty()
        if (sub.isEmpty()) return null

        var remainingSec: Long? = null
        var remainingKm: Double? = null
        var eta: Long? = null

        // Each part is classified once, distance before clock before duration; the first match of
        // each kind wins and later duplicates are ignored.
        for (part in sub.split('·', '•', '|')) {
            val p = part.trim()
            if (p.isEmpty()) continue

            val d = distanceRe.find(p)
            if (d != null && remainingKm == null) {
                remainingKm = toKm(d.groupValues[1], d.groupValues[2])
                continue
            }
            val cl = clockRe.find(p)
            // A bare "11:33" counts as ETA only next to an arrival word, and that word check is
            // case-sensitive; an SA/CH/AM/PM marker alone is enough.
            if (cl != null && eta == null && (p.contains("dự kiến") || p.contains("eta") || p.contains("đến") || p.contains("arrive") || cl.groups[3] != null)) {
                eta = clockToEpoch(cl, nowMs, tz)
                continue
            }
            val hh = hourRe.find(p)?.groupValues?.get(1)?.toLongOrNull()
            val mm = minRe.find(p)?.groupValues?.get(1)?.toLongOrNull()
            if ((hh != null || mm != null) && remainingSec == null) {
                // "1 giờ 5 phút" gives 3600 + 300 = 3900 s; a missing hour or minute counts as
                // zero.
                remainingSec = ((hh ?: 0L) * 3600) + ((mm ?: 0L) * 60)
                continue
            }
        }

        // ETA is optional, but distance and duration are both required.
        if (remainingSec == null || remainingKm == null) return null

        // title = quãng đến chỗ rẽ ("200 m"); text = chỉ dẫn
        val leftDist = title?.toString()?.trim()?.takeIf { distanceRe.matches(it) }
        val turn = text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        val finalEta = eta ?: (nowMs + remainingSec * 1000)

        return NavInfo(
            instruction = turn,
            turnDistance = leftDist,
            remainingSec = remainingSec,
            remainingKm = remainingKm,
            eta = finalEta,
        )
    }
}
