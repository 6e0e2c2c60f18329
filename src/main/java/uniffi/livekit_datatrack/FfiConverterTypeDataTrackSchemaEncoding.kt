/*
 * Converts DataTrackSchemaEncoding values to and from a byte buffer using a 4-byte integer tag
 * from 1 to 9, with a string following the tag for Custom only. These tag numbers form their own
 * sequence, separate from the frame encoding tags: Protobuf is 1 here but 3 in the frame encoding
 * converter. read, allocationSize and write must be kept in step whenever a variant is added,
 * reordered or renumbered.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackSchemaEncoding : FfiConverterRustBuffer<DataTrackSchemaEncoding> {
    override fun read(buf: ByteBuffer): DataTrackSchemaEncoding {
        // The tag is consumed first, and a value outside 1 to 9 throws RuntimeException, so an
        // unknown variant stops the whole read.
        return when(buf.getInt()) {
            1 -> DataTrackSchemaEncoding.Protobuf
            2 -> DataTrackSchemaEncoding.Flatbuffer
            3 -> DataTrackSchemaEncoding.Ros1Msg
            4 -> DataTrackSchemaEncoding.Ros2Msg
            5 -> DataTrackSchemaEncoding.Ros2Idl
            6 -> DataTrackSchemaEncoding.OmgIdl
            7 -> DataTrackSchemaEncoding.JsonSchema
            8 -> DataTrackSchemaEncoding.Other
            // For tag 9 the Custom string sits directly after the tag and is read from the same
            // buffer position.
            9 -> DataTrackSchemaEncoding.Custom(
                FfiConverterString.read(buf),
                )
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackSchemaEncoding): ULong {
        // The result must cover exactly what write emits: 4 bytes for every fieldless variant, and
        // for Custom 4 bytes plus the size FfiConverterString gives for v1.
        return when(value) {
        is DataTrackSchemaEncoding.Protobuf -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Flatbuffer -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Ros1Msg -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Ros2Msg -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Ros2Idl -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.OmgIdl -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.JsonSchema -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Other -> (
                  4UL
                  )
        is DataTrackSchemaEncoding.Custom -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                  4UL
                  + FfiConverterString.allocationSize(value.v1)
                  )
        }
        }
    }

    override fun write(value: DataTrackSchemaEncoding, buf: ByteBuffer) {
        // Each branch writes the same tag number that read maps back to that variant; for example,
        // JsonSchema writes 7, and read turns 7 into JsonSchema.
        when(value) {
            is DataTrackSchemaEncoding.Protobuf -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSchemaEncoding.Flatbuffer -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSchemaEncoding.Ros1Msg -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Msg -> {
                buf.putInt(4)
                Unit
            }
            is DataTrackSchemaEncoding.Ros2Idl -> {
                buf.putInt(5)
                Unit
            }
            is DataTrackSchemaEncoding.OmgIdl -> {
                buf.putInt(6)
                Unit
            }
            is DataTrackSchemaEncoding.JsonSchema -> {
                buf.putInt(7)
                Unit
            }
            is DataTrackSchemaEncoding.Other -> {
                buf.putInt(8)
                Unit
            }
            is DataTrackSchemaEncoding.Custom -> {
                // The tag goes first and then the string, mirroring the order read uses for
                // Custom.
                buf.putInt(9)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
