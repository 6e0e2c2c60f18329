/*
 * Converts an OpenedStream record to and from a ByteBuffer by writing its identity string, then an
 * optional byte stream reader, then an optional text stream reader.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeOpenedStream : FfiConverterRustBuffer<OpenedStream> {
    /**
     * Fields are read in the same order that write puts them in. Changing one order without the
     * other would misalign every later field.
     */
    override fun read(buf: ByteBuffer): OpenedStream = OpenedStream(
        FfiConverterString.read(buf),
        FfiConverterOptionalTypeByteStreamReader.read(buf),
        FfiConverterOptionalTypeTextStreamReader.read(buf),
    )

    override fun allocationSize(value: OpenedStream) = (
        FfiConverterString.allocationSize(value.identity) +
        FfiConverterOptionalTypeByteStreamReader.allocationSize(value.byteReader) +
        FfiConverterOptionalTypeTextStreamReader.allocationSize(value.textReader)
    )

    override fun write(value: OpenedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.identity, buf)
        FfiConverterOptionalTypeByteStreamReader.write(value.byteReader, buf)
        FfiConverterOptionalTypeTextStreamReader.write(value.textReader, buf)
    }
}
