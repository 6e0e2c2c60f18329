// Stand-in for io.livekit.android.util.LoggingLevel (io.livekit:livekit-android).
package io.livekit.android.util

enum class LoggingLevel { VERBOSE, INFO, DEBUG, WARN, ERROR, WTF, OFF }
