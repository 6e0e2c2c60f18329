/*
 * Encodes each DataStreamException variant as a four-byte Int tag from 1 to 15, followed by the
 * variant's fields, and rebuilds the exception from that layout. read, allocationSize and write
 * each switch over the same set of variants, so the tag numbers and field order must agree across
 * all three; a variant changed in one place but not the others produces bytes that read decodes
 * wrongly or rejects. AbnormalEnd, Utf8 and Io carry a string reason, EncryptionTypeMismatch
 * carries two EncryptionType values, and every other variant is the tag alone.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataStreamError : FfiConverterRustBuffer<DataStreamException> {
    override fun read(buf: ByteBuffer): DataStreamException {
        // The tag is read first, and for variants with fields the bytes that follow are read as
        // those fields; a tag outside 1 to 15 reaches else and throws without reading further.
        return when(buf.getInt()) {
            1 -> DataStreamException.AlreadyClosed()
            2 -> DataStreamException.AbnormalEnd(
                FfiConverterString.read(buf)
            )
            3 -> DataStreamException.Utf8(
                FfiConverterString.read(buf)
            )
            4 -> DataStreamException.InvalidHeader()
            5 -> DataStreamException.MissedChunk()
            6 -> DataStreamException.LengthExceeded()
            7 -> DataStreamException.Incomplete()
            8 -> DataStreamException.SendFailed()
            9 -> DataStreamException.Io(
                FfiConverterString.read(buf)
            )
            10 -> DataStreamException.Internal()
            // write puts expected before received, so the first EncryptionType read here is
            // expected and the second is received.
            11 -> DataStreamException.EncryptionTypeMismatch(
                FfiConverterTypeEncryptionType.read(buf),
                FfiConverterTypeEncryptionType.read(buf),
                )
            12 -> DataStreamException.HeaderTooLarge()
            13 -> DataStreamException.PayloadTooLarge()
            14 -> DataStreamException.Decompression()
            15 -> DataStreamException.InvalidFileName()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the byte count write produces for this variant: 4 for the tag, plus the field sizes
     * for variants that have fields. For example, Io is 4 plus the encoded size of its reason
     * string, while MissedChunk is exactly 4.
     */
    override fun allocationSize(value: DataStreamException): ULong {
        return when(value) {
            is DataStreamException.AlreadyClosed -> (
                    4UL
                    )
            is DataStreamException.AbnormalEnd -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                    )
            is DataStreamException.Utf8 -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                    )
            is DataStreamException.InvalidHeader -> (
                    4UL
                    )
            is DataStreamException.MissedChunk -> (
                    4UL
                    )
            is DataStreamException.LengthExceeded -> (
                    4UL
                    )
            is DataStreamException.Incomplete -> (
                    4UL
                    )
            is DataStreamException.SendFailed -> (
                    4UL
                    )
            is DataStreamException.Io -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                    )
            is DataStreamException.Internal -> (
                    4UL
                    )
            is DataStreamException.EncryptionTypeMismatch -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterTypeEncryptionType.allocationSize(value.expected)
                    + FfiConverterTypeEncryptionType.allocationSize(value.received)
                    )
            is DataStreamException.HeaderTooLarge -> (
                    4UL
                    )
            is DataStreamException.PayloadTooLarge -> (
                    4UL
                    )
            is DataStreamException.Decompression -> (
                    4UL
                    )
            is DataStreamException.InvalidFileName -> (
                    4UL
                    )
        }
    }

    /**
     * Each branch writes the tag that read maps back to this same variant, then writes its fields
     * in the order read consumes them.
     */
    override fun write(value: DataStreamException, buf: ByteBuffer) {
        when(value) {
            is DataStreamException.AlreadyClosed -> {
                buf.putInt(1)
                Unit
            }
            is DataStreamException.AbnormalEnd -> {
                buf.putInt(2)
                // The reason string directly follows tag 2, just where read expects it for
                // AbnormalEnd.
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.Utf8 -> {
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.InvalidHeader -> {
                buf.putInt(4)
                Unit
            }
            is DataStreamException.MissedChunk -> {
                buf.putInt(5)
                Unit
            }
            is DataStreamException.LengthExceeded -> {
                buf.putInt(6)
                Unit
            }
            is DataStreamException.Incomplete -> {
                buf.putInt(7)
                Unit
            }
            is DataStreamException.SendFailed -> {
                buf.putInt(8)
                Unit
            }
            is DataStreamException.Io -> {
                buf.putInt(9)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DataStreamException.Internal -> {
                buf.putInt(10)
                Unit
            }
            is DataStreamException.EncryptionTypeMismatch -> {
                // Tag 11 is followed by expected and then received; swapping these two writes
                // would make read report the two encryption types reversed.
                buf.putInt(11)
                FfiConverterTypeEncryptionType.write(value.expected, buf)
                FfiConverterTypeEncryptionType.write(value.received, buf)
                Unit
            }
            is DataStreamException.HeaderTooLarge -> {
                buf.putInt(12)
                Unit
            }
            is DataStreamException.PayloadTooLarge -> {
                buf.putInt(13)
                Unit
            }
            is DataStreamException.Decompression -> {
                buf.putInt(14)
                Unit
            }
            is DataStreamException.InvalidFileName -> {
                buf.putInt(15)
                Unit
            }
        }.let { /* makes the `when` an expression, so it is checked for exhaustiveness */ }
    }
}
