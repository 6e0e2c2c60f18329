/*
 * Serializes RoomConfiguration into a RustBuffer field by field, in this order: name, three UInt
 * limits, metadata, two UInt playout delays, the syncStreams flag and a sequence of
 * RoomAgentDispatch entries. That last sequence is encoded through
 * FfiConverterSequenceTypeRoomAgentDispatch, which nests the agent dispatch format inside this
 * one. The read, allocationSize and write methods must all walk the fields in the same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRoomConfiguration : FfiConverterRustBuffer<RoomConfiguration> {
    /**
     * The fields are positional with no tags, so swapping two UInt lines here without changing
     * write would silently exchange values such as emptyTimeout and departureTimeout.
     */
    override fun read(buf: ByteBuffer): RoomConfiguration =
        RoomConfiguration(
            name = FfiConverterString.read(buf),
            emptyTimeout = FfiConverterUInt.read(buf),
            departureTimeout = FfiConverterUInt.read(buf),
            maxParticipants = FfiConverterUInt.read(buf),
            metadata = FfiConverterString.read(buf),
            minPlayoutDelay = FfiConverterUInt.read(buf),
            maxPlayoutDelay = FfiConverterUInt.read(buf),
            syncStreams = FfiConverterBoolean.read(buf),
            agents = FfiConverterSequenceTypeRoomAgentDispatch.read(buf),
        )

    /**
     * Variable-length parts (the two strings and the agents list) make the total depend on
     * content. The other fields add fixed amounts.
     */
    override fun allocationSize(value: RoomConfiguration) =
        (
            FfiConverterString.allocationSize(value.name) +
                FfiConverterUInt.allocationSize(value.emptyTimeout) +
                FfiConverterUInt.allocationSize(value.departureTimeout) +
                FfiConverterUInt.allocationSize(value.maxParticipants) +
                FfiConverterString.allocationSize(value.metadata) +
                FfiConverterUInt.allocationSize(value.minPlayoutDelay) +
                FfiConverterUInt.allocationSize(value.maxPlayoutDelay) +
                FfiConverterBoolean.allocationSize(value.syncStreams) +
                FfiConverterSequenceTypeRoomAgentDispatch.allocationSize(value.agents)
        )

    override fun write(
        value: RoomConfiguration,
        buf: ByteBuffer,
    ) {
        // Writes fields in the order read expects, ending with the agent list so that its nested
        // entries sit last in the buffer.
        FfiConverterString.write(value.name, buf)
        FfiConverterUInt.write(value.emptyTimeout, buf)
        FfiConverterUInt.write(value.departureTimeout, buf)
        FfiConverterUInt.write(value.maxParticipants, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterUInt.write(value.minPlayoutDelay, buf)
        FfiConverterUInt.write(value.maxPlayoutDelay, buf)
        FfiConverterBoolean.write(value.syncStreams, buf)
        FfiConverterSequenceTypeRoomAgentDispatch.write(value.agents, buf)
    }
}
