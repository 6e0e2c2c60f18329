/*
 * Converts DataTrackFrameEncoding values to and from a byte buffer as a 4-byte integer tag,
 * numbered 1 to 9 in declaration order, followed by a string for Custom only. read, allocationSize
 * and write must agree on the tag numbers and the field order, so a change to one of the three
 * when blocks needs the same change in the other two.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackFrameEncoding : FfiConverterRustBuffer<DataTrackFrameEncoding> {
    override fun read(buf: ByteBuffer): DataTrackFrameEncoding {
        // The tag bytes are consumed before the match, and tag 0, a negative value or anything
        // above 9 throws instead of producing a variant.
        return when(buf.getInt()) {
            1 -> DataTrackFrameEncoding.Ros1
            2 -> DataTrackFrameEncoding.Cdr
            3 -> DataTrackFrameEncoding.Protobuf
            4 -> DataTrackFrameEncoding.Flatbuffer
            5 -> DataTrackFrameEncoding.Cbor
            6 -> DataTrackFrameEncoding.Msgpack
            7 -> DataTrackFrameEncoding.Json
            8 -> DataTrackFrameEncoding.Other
            // Custom is the only variant with a payload, and its string is read straight after the
            // tag, so for Custom the buffer advances by 4 bytes plus the encoded size of the
            // string.
            9 -> DataTrackFrameEncoding.Custom(
                FfiConverterString.read(buf),
                )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackFrameEncoding): ULong {
        // Each fieldless variant needs exactly the 4 tag bytes, while Custom adds what
        // FfiConverterString reports for v1; for example, Json sizes to 4, but Custom sizes to 4
        // plus the size of its string.
        return when(value) {
        is DataTrackFrameEncoding.Ros1 -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Cdr -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Protobuf -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Flatbuffer -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Cbor -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Msgpack -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Json -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Other -> (
                  4UL
                  )
        is DataTrackFrameEncoding.Custom -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                  4UL
                  + FfiConverterString.allocationSize(value.v1)
                  )
        }
        }
    }

    override fun write(value: DataTrackFrameEncoding, buf: ByteBuffer) {
        when(value) {
            is DataTrackFrameEncoding.Ros1 -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackFrameEncoding.Cdr -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackFrameEncoding.Protobuf -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackFrameEncoding.Flatbuffer -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackFrameEncoding.Cbor -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackFrameEncoding.Msgpack -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackFrameEncoding.Json -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackFrameEncoding.Other -> {
                buf.putInt(8)
                Unit
            }
            is DataTrackFrameEncoding.Custom -> {
                // The string must follow the tag, matching the order read expects for tag 9.
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
