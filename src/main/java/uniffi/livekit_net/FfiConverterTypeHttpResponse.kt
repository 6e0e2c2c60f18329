/*
 * Serializes an HttpResponse into a RustBuffer as status, then headers, then body, with each field
 * going through its own converter.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeHttpResponse : FfiConverterRustBuffer<HttpResponse> {
  override fun read(buf: ByteBuffer): HttpResponse {
    // Fields must be read in exactly the order write emits them, or later fields decode from the
    // wrong bytes.
    return HttpResponse(
      status = FfiConverterUShort.read(buf),
      headers = FfiConverterSequenceTypeHeader.read(buf),
      body = FfiConverterByteArray.read(buf),
    )
  }

  override fun allocationSize(value: HttpResponse) =
    (
      FfiConverterUShort.allocationSize(value.status) +
      FfiConverterSequenceTypeHeader.allocationSize(value.headers) +
      FfiConverterByteArray.allocationSize(value.body)
    )

  override fun write(value: HttpResponse, buf: ByteBuffer) {
    FfiConverterUShort.write(value.status, buf)
    FfiConverterSequenceTypeHeader.write(value.headers, buf)
    FfiConverterByteArray.write(value.body, buf)
  }
}
