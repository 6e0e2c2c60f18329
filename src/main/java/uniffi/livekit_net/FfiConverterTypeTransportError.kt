/*
 * Translates TransportException variants to and from a RustBuffer. A 4-byte tag from 1 to 5
 * selects Timeout, Connection, Http, Closed or Other, and the variant's payload, if any, follows
 * it. read, allocationSize and write must agree on every tag number and payload layout.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeTransportError : FfiConverterRustBuffer<TransportException> {
    override fun read(buf: ByteBuffer): TransportException {
        // Any tag outside 1 to 5 ends in a RuntimeException, not a TransportException.
        return when(buf.getInt()) {
            1 -> TransportException.Timeout()
            // Connection and Other carry a string in v1, and Http carries a UShort status. Each
            // payload is read immediately after the tag.
            2 -> TransportException.Connection(
                FfiConverterString.read(buf),
                )
            3 -> TransportException.Http(
                FfiConverterUShort.read(buf),
                )
            4 -> TransportException.Closed()
            5 -> TransportException.Other(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: TransportException): ULong {
        // Each size is 4 tag bytes plus the payload. Timeout and Closed have no payload and stay
        // at 4, and Http is 4 plus the UShort converter's size.
        return when(value) {
            is TransportException.Timeout -> 4UL
            is TransportException.Connection -> (
                4UL + 
                FfiConverterString.allocationSize(value.v1)
            )
            is TransportException.Http -> (
                4UL + 
                FfiConverterUShort.allocationSize(value.status)
            )
            is TransportException.Closed -> 4UL
            is TransportException.Other -> (
                4UL + 
                FfiConverterString.allocationSize(value.v1)
            )
        }
    }

    override fun write(value: TransportException, buf: ByteBuffer) {
        // Each branch writes the tag that read maps back to the same variant, then the payload
        // that allocationSize counted.
        when(value) {
            is TransportException.Timeout -> {
                buf.putInt(1)
                Unit
            }
            is TransportException.Connection -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is TransportException.Http -> {
                buf.putInt(3)
                FfiConverterUShort.write(value.status, buf)
                Unit
            }
            is TransportException.Closed -> {
                buf.putInt(4)
                Unit
            }
            is TransportException.Other -> {
                buf.putInt(5)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }
    }

}
