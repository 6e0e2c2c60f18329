/*
 * Asks the streamer's SYU channel to open a channel; false only when that fails yet bindToolkit
 * returns a value, otherwise true.
 */
package app.camera

import android.util.Log

fun checkCameraChannelOrSyu(streamer: CameraStreamer, channel: Int): Boolean {
    val syuChannel = streamer.syuChannel
    return if (syuChannel.openChannel(channel)) {
        true
    } else if (syuChannel.bindToolkit() != null) {
        false
    } else {
        Log.w("UvxLiveStreamer", "No SYU service -> camera opened without channel command")
        true
    }
}
