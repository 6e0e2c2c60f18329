package com.soldeno.remote.tablet.services.telemetry

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quyết định khi nào gửi `vehicle_telemetry` và dựng payload JSON.
 *
 * Gửi NGAY khi có "sự kiện quan trọng" (đổi cấp số, đổi trạng thái
 * chạy/đậu, lốp xuất hiện/mất hoặc đổi cảnh báo), còn lại chỉ gửi khi
 * trạng thái thực sự đổi và đã qua tối thiểu một khoảng — dài hơn khi
 * xe đậu yên. Heartbeat dài nhất vẫn gửi định kỳ khi không có gì đổi.
 */
object TelemetryPolicy {
    /** Reporter tick nội bộ 1 giây; khoảng gửi thật do [shouldSend] quyết định. */
    const val CHECK_INTERVAL_MS = 1_000L

    /** Khoảng tối thiểu giữa 2 lần gửi. */
    const val MIN_GAP_MS = 1_000L

    /** Khoảng gửi khi có thay đổi lúc xe đang chạy. */
    const val MOVING_GAP_MS = 3_000L

    /** Khoảng gửi khi có thay đổi lúc xe đậu yên. */
    const val PARKED_GAP_MS = 15_000L

    /** Heartbeat tối đa bất kể trạng thái. */
    const val HEARTBEAT_MS = 60_000L

    /** Bản ghi lần gửi gần nhất. */
    data class Sent(val snapshot: TelemetrySnapshot, val atElapsedMs: Long)

    /** Có nên gửi [cur] ngay lúc [nowElapsedMs] hay không. */
    fun shouldSend(last: Sent?, cur: TelemetrySnapshot, nowElapsedMs: Long): Boolean {
        if (!cur.hasAny) return false // chưa đọc được gì — không gửi payload rỗng
        if (last == null) return true // lần đầu sau khi kết nối
        val gap = nowElapsedMs - last.atElapsedMs
        /**
         * This check runs before the critical-event check, so even a gear change waits at least
         * MIN_GAP_MS after the last send. With the 1 s tick, that means the next tick.
         */
        if (gap < MIN_GAP_MS) return false
        // Sự kiện quan trọng: gửi ngay (vẫn qua được ngưỡng tối thiểu ở trên).
        if (critical(last.snapshot, cur)) return true
        // Có đổi trạng thái và đã qua khoảng "thường" của mức chuyển động hiện tại.
        if (changed(last.snapshot, cur)) {
            // The gap is picked from the current snapshot. Going from parked to moving is already
            // sent as critical, so it never waits the 15 s.
            val normal = if (cur.moving) MOVING_GAP_MS else PARKED_GAP_MS
            if (gap >= normal) return true
        }
        // Heartbeat thưa.
        return gap >= HEARTBEAT_MS
    }

    /**
     * Only the first 4 tire slots are compared. getOrNull treats a shorter list as missing tires,
     * so a tire that appears or disappears counts as critical.
     */
    internal fun critical(a: TelemetrySnapshot, b: TelemetrySnapshot): Boolean {
        if (a.gear != b.gear || a.moving != b.moving) return true
        for (i in 0 until 4) {
            val ta = a.tires.getOrNull(i)
            val tb = b.tires.getOrNull(i)
            if ((ta == null) != (tb == null)) return true
            if (ta != null && tb != null && ta.alert != tb.alert) return true
        }
        return false
    }

    internal fun changed(a: TelemetrySnapshot, b: TelemetrySnapshot): Boolean {
        if (a.battery != b.battery || a.rangeKm != b.rangeKm) return true
        // A null speed counts as 0, so losing the speed reading while stopped is not a change.
        if ((a.kmh ?: 0) != (b.kmh ?: 0)) return true
        for (i in 0 until 4) {
            // A tire present in only one snapshot is skipped here, because critical already
            // reports it.
            val ta = a.tires.getOrNull(i) ?: continue
            val tb = b.tires.getOrNull(i) ?: continue
            // Small drift is ignored. For example, 2.30 → 2.33 bar or 30 → 31 °C is no change, but
            // 2.30 → 2.40 bar or 30 → 32 °C is.
            if (abs(ta.bar - tb.bar) >= 0.05f || abs(ta.celsius - tb.celsius) >= 2) return true
        }
        return false
    }

    /** Dựng payload `vehicle_telemetry`. */
    fun toJson(s: TelemetrySnapshot): JSONObject = JSONObject().apply {
        s.battery?.let { put("battery", it) }
        s.rangeKm?.let { put("rangeKm", it) }
        s.kmh?.let { put("kmh", it) }
        s.gear?.let { put("gear", it) }
        put(
            "tires",
            JSONArray().apply {
                for (i in 0 until 4) {
                    val t = s.tires.getOrNull(i)
                    // The array always has 4 entries, so each position maps to a fixed tire. A NaN
                    // bar becomes null because org.json rejects NaN numbers. Bar is rounded to 2
                    // decimals, e.g. 2.3456 → 2.35.
                    if (t == null || t.bar.isNaN()) put(JSONObject.NULL)
                    else put(
                        JSONObject()
                            .put("bar", Math.rint(t.bar * 100.0) / 100.0)
                            .put("celsius", t.celsius)
                            .put("alert", t.alert),
                    )
                }
            },
        )
    }
}
