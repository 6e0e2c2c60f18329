// Stand-in for io.livekit.android.LiveKit (io.livekit:livekit-android), whose real SDK needs
// native WebRTC and artifacts not served here: the members the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel

object LiveKit {
    /** Only stored: this stand-in writes no LiveKit log of its own. */
    @JvmStatic
    var loggingLevel: LoggingLevel = LoggingLevel.OFF

    /** A new, not yet connected room. This stand-in plays no audio, so the overrides are not used. */
    fun create(
        appContext: Context,
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext)
}
