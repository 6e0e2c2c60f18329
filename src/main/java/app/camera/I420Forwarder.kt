/*
 * Adapts the (buffer, width, height) frame callback by passing each frame unchanged to pushI420.
 */
package app.camera

import com.soldeno.remote.tablet.services.webrtc.ExternalI420Capturer
import java.nio.ByteBuffer

class I420Forwarder(private val capturer: ExternalI420Capturer) : (ByteBuffer, Int, Int) -> Unit {
    override fun invoke(buf: ByteBuffer, w: Int, h: Int) {
        capturer.pushI420(buf, w, h)
    }
}
