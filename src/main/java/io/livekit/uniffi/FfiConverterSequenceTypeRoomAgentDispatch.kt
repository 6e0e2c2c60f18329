/*
 * Encodes a list of RoomAgentDispatch as a 4-byte count followed by each element, using
 * FfiConverterTypeRoomAgentDispatch for every element. Read and write walk the elements in the
 * same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer
import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterSequenceTypeRoomAgentDispatch: FfiConverterRustBuffer<List<RoomAgentDispatch>> {
    override fun read(buf: ByteBuffer): List<RoomAgentDispatch> {
        val len = buf.getInt()
        return List<RoomAgentDispatch>(len) {
            FfiConverterTypeRoomAgentDispatch.read(buf)
        }
    }

    override fun allocationSize(value: List<RoomAgentDispatch>): ULong {
        // Four bytes hold the Int count, so an empty list needs exactly 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRoomAgentDispatch.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RoomAgentDispatch>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRoomAgentDispatch.write(it, buf)
        }
    }
}
