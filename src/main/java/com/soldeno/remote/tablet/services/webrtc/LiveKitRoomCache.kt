package com.soldeno.remote.tablet.services.webrtc

import android.os.Handler
import android.os.Looper
import io.livekit.android.room.Room

/**
 * Cache room LiveKit đã kết nối, **chờ tối đa 180s**.
 *
 * ### Quy tắc
 *
 * - [park] chỉ giữ room CONNECTED; room khác đang park bị disconnect.
 * - Vào lại cùng device trong 180s → [take] trả room CONNECTED.
 * - Quá 180s → [drop] disconnect room đang park.
 * - [take] luôn gỡ room khỏi cache và hủy timer; room không dùng lại được thì bị disconnect.
 */
object LiveKitRoomCache {

    private const val TAG = "LiveKitRoomCache"

    /** Thời gian giữ room đã park: 180s. */
    const val WARM_MS = 180_000L

    /**
     * The expiry runs on the main thread; drop is synchronized with park and take.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var parked: Parked? = null

    private val expire = Runnable { drop("hết 180s không ai xem") }

    /** Room đã park kèm device + roomName để xác thực lúc [take]. */
    class Parked(val deviceId: String, val room: Room, val roomName: String)

    private fun disconnect(p: Parked, reason: String) {
        /**
         * Disconnect failures are swallowed so a bad room cannot block cleanup.
         */
        runCatching { p.room.disconnect() }
    }

    /** Park room; room không còn CONNECTED thì disconnect luôn. Room cũ khác (nếu có) bị disconnect. */
    @Synchronized
    fun park(deviceId: String, room: Room, roomName: String) {
        // A non-connected room is disconnected and not stored; any room already parked stays.
        if (room.state != Room.State.CONNECTED) {
            disconnect(Parked(deviceId, room, roomName), "đã rớt")
            return
        }
        // Hủy room cũ còn sót (double-park) trước khi ghi đè.
        parked?.takeIf { it.room !== room }?.let { disconnect(it, "thay bằng phòng mới") }
        parked = Parked(deviceId, room, roomName)
        // Removing before posting leaves one pending expiry, so each park resets the full 180 s.
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, WARM_MS)
    }

    /**
     * Lấy room đã park nếu thuộc [deviceId] và còn CONNECTED. Ngược lại disconnect room đó
     * và trả null. Room đã park luôn bị gỡ khỏi cache và timer bị hủy.
     */
    @Synchronized
    fun take(deviceId: String): Parked? {
        val hit = parked ?: return null
        // The cache is emptied before validation, so a mismatched take also drops the room.
        parked = null
        handler.removeCallbacks(expire)
        return if (hit.deviceId == deviceId && hit.room.state == Room.State.CONNECTED) {
            hit
        } else {
            disconnect(hit, "không dùng được (xe khác / đã rớt)")
            null
        }
    }

    /** Hết hạn / buộc dọn: disconnect room đang park. */
    @Synchronized
    fun drop(reason: String) {
        handler.removeCallbacks(expire)
        parked?.let { disconnect(it, reason) }
        parked = null
    }
}
