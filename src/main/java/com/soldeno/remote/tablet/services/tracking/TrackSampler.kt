package com.soldeno.remote.tablet.services.tracking

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * "Khối lọc" (pure, test được) quyết định mẫu GPS nào được ghi: chỉ ghi điểm khi
 * ĐANG CHẠY; ĐỨNG YÊN liên tục ≥ [STILL_MS] thì kết phiên.
 */
class TrackSampler {
    /** Một fix GPS tối giản (epoch ms, độ, m, km/h, độ hướng). */
    data class Fix(
        val t: Long, val lat: Double, val lng: Double,
        val acc: Float?, val kmh: Float?, val bearing: Float?,
    )

    /**
     * Kết quả offer có thể có [point] (cần ghi) và/hoặc cờ phiên mới bắt đầu
     * / vừa dừng.
     */
    data class Out(val point: Fix? = null, val started: Boolean = false, val stopped: Boolean = false) {
        companion object { val NONE = Out() }
    }

    // Trạng thái đọc được từ ngoài.
    var moving = false
        private set
    var live = false // chế độ LIVE: lấy điểm dày hơn

    // neo ĐANG CHẠY
    private var lastSent: Fix? = null
    private var lastT = 0L
    // neo ĐỨNG YÊN (đếm riêng rồi mới ghi điểm 'stop')
    private var ref: Fix? = null
    private var refSince = 0L

    /** Xét một fix; trả điểm cần ghi và/hoặc cờ bắt đầu/kết thúc phiên. */
    fun offer(f: Fix): Out {
        if (f.acc != null && f.acc > MAX_ACCURACY_M) return Out.NONE // nhiễu
        // Equal timestamps are dropped too, and rejected inaccurate fixes do not advance lastT.
        if (f.t <= lastT) return Out.NONE                            // chống out-of-order
        lastT = f.t
        val r = ref
        if (!moving) {
            // Ở thế ĐỨNG YÊN: bỏ mẫu đứng yên; khởi phiên khi đủ nhanh hoặc ra khỏi neo
            val dStart = r?.let { distM(it, f) } ?: 0.0
            // A missing speed counts as 0. The first still fix only sets the anchor, and the
            // anchor does not move while still, so slow drift starts a session once it is 40 m
            // out.
            if (r == null || !(f.kmh ?: 0f >= START_KMH || dStart > START_RADIUS_M)) {
                if (r == null) { ref = f; refSince = f.t }
                return Out.NONE
            }
            moving = true; ref = f; refSince = f.t; lastSent = f
            return Out(f, started = true, stopped = false)
        }
        // While moving, the still anchor follows any fix over 25 m away and its timer restarts. A
        // stop needs 60 s within 25 m plus a fix under 3 km/h.
        if (r == null || distM(r, f) > STILL_RADIUS_M) {
            ref = f; refSince = f.t // vẫn chạy: dời neo đứng yên
        } else if (f.kmh ?: 0f < STILL_KMH && f.t - refSince >= STILL_MS) {
            // đứng yên đủ lâu → kết phiên, đóng mốc 'stop'
            moving = false; ref = f; refSince = f.t; lastSent = f
            return Out(f, started = false, stopped = true)
        }
        // đang chạy: thưa theo quãng/hướng/thời gian
        val ls = lastSent
        if (ls == null) { val o = Out(f); lastSent = f; return o }
        val d = distM(ls, f); val dt = f.t - ls.t
        val turn = ls.bearing != null && f.bearing != null
        // The 5 m floor keeps bearing jitter at a crawl from logging points.
        val turned = turn && angleDiff(ls.bearing, f.bearing) >= TURN_DEG && d >= 5
        // LIVE records every 3 m or 2 s; otherwise every 15 m or 30 s.
        val minD = if (live) LIVE_MIN_M else MIN_M
        val maxT = if (live) LIVE_MAX_MS else MAX_MS
        return if (d >= minD || turned || dt >= maxT) { lastSent = f; Out(f) } else Out.NONE
    }

    companion object {
        const val MAX_ACCURACY_M = 50f
        const val STILL_KMH = 3f     // dưới ngưỡng này mới tính là đứng yên
        const val STILL_RADIUS_M = 25.0
        const val STILL_MS = 60_000L // đứng yên ≥ 60s → kết phiên
        const val START_KMH = 8f     // ra khỏi đứng yên ngay khi đạt ngưỡng này
        const val START_RADIUS_M = 40.0 // hoặc bò ra khỏi neo đứng yên quãng này
        const val MIN_M = 15.0       // thưa khi đang chạy
        const val MAX_MS = 30_000L
        const val LIVE_MIN_M = 3.0  // chế độ LIVE
        const val LIVE_MAX_MS = 2_000L
        const val TURN_DEG = 15f    // rẽ gắt → vẫn ghi (vẽ khúc cua)

        /**
         * For example, 350° and 10° give 340, which folds to 20.
         */
        fun angleDiff(a: Float, b: Float): Float { val x = abs(a - b) % 360f; return if (x > 180f) 360f - x else x }

        /** Haversine (m). */
        fun distM(a: Fix, b: Fix): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLng = Math.toRadians(b.lng - a.lng)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
            // Clamps rounding so asin never gets more than 1.
            return r * 2 * asin(min(1.0, sqrt(h)))
        }
    }
}
