/*
 * Serializes a WsConnectResult, whose only field is a WsConnection, by delegating read, size and
 * write to FfiConverterTypeWsConnection.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object FfiConverterTypeWsConnectResult : FfiConverterRustBuffer<WsConnectResult> {
  override fun read(buf: ByteBuffer): WsConnectResult {
    return WsConnectResult(
      connection = FfiConverterTypeWsConnection.read(buf),
    )
  }

  override fun allocationSize(value: WsConnectResult) =
    (
      FfiConverterTypeWsConnection.allocationSize(value.connection)
    )

  override fun write(value: WsConnectResult, buf: ByteBuffer) {
    FfiConverterTypeWsConnection.write(value.connection, buf)
  }
}
