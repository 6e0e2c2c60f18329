/*
 * Serializes RoomAgentDispatch into a RustBuffer as five consecutive fields: three strings, an Int
 * restartPolicy and a string-to-string attributes map. Each field is delegated to its own
 * converter, and read, allocationSize and write all walk the fields in the same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRoomAgentDispatch : FfiConverterRustBuffer<RoomAgentDispatch> {
    /**
     * The field order here must match write exactly, because the buffer carries no field names and
     * a mismatch would misparse every later field.
     */
    override fun read(buf: ByteBuffer): RoomAgentDispatch =
        RoomAgentDispatch(
            agentName = FfiConverterString.read(buf),
            metadata = FfiConverterString.read(buf),
            restartPolicy = FfiConverterInt.read(buf),
            deployment = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
        )

    /**
     * The size is the sum of each field's own encoded size, so it tracks string and map lengths.
     */
    override fun allocationSize(value: RoomAgentDispatch) =
        (
            FfiConverterString.allocationSize(value.agentName) +
                FfiConverterString.allocationSize(value.metadata) +
                FfiConverterInt.allocationSize(value.restartPolicy) +
                FfiConverterString.allocationSize(value.deployment) +
                FfiConverterMapStringString.allocationSize(value.attributes)
        )

    override fun write(
        value: RoomAgentDispatch,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.agentName, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterInt.write(value.restartPolicy, buf)
        FfiConverterString.write(value.deployment, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
    }
}
