package app.obralin

/** Where the extra camera's frames come from. */
enum class ExtraSourceMode { VISION, RTSP, CAMERA }
