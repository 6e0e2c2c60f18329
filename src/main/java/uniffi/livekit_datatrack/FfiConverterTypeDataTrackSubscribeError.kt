/*
 * Moves DataTrackSubscribeException values across a byte buffer as a 4-byte tag from 1 to 4. read
 * builds the exception from a string read after the tag, while write and allocationSize deal with
 * the tag alone.
 */
package uniffi.livekit_datatrack

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackSubscribeError : FfiConverterRustBuffer<DataTrackSubscribeException> {
    override fun read(buf: ByteBuffer): DataTrackSubscribeException {

        // Tags 1 to 4 map to Unpublished, Timeout, Disconnected and Internal, and any other tag
        // throws RuntimeException instead of producing an exception object.
        return when(buf.getInt()) {
            1 -> DataTrackSubscribeException.Unpublished(
                FfiConverterString.read(buf)
                )
            2 -> DataTrackSubscribeException.Timeout(
                FfiConverterString.read(buf)
                )
            3 -> DataTrackSubscribeException.Disconnected(
                FfiConverterString.read(buf)
                )
            4 -> DataTrackSubscribeException.Internal(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: DataTrackSubscribeException): ULong {
        // The size is fixed at 4 because write puts out only the tag for every variant.
        return 4UL
    }

    override fun write(value: DataTrackSubscribeException, buf: ByteBuffer) {
        when (value) {
            is DataTrackSubscribeException.Unpublished -> {
                buf.putInt(1)
                Unit
            }
            is DataTrackSubscribeException.Timeout -> {
                buf.putInt(2)
                Unit
            }
            is DataTrackSubscribeException.Disconnected -> {
                buf.putInt(3)
                Unit
            }
            is DataTrackSubscribeException.Internal -> {
                buf.putInt(4)
                Unit
            }
        }
    }

}
