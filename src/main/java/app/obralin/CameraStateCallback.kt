package app.obralin

/** Where the extra camera's frames come from. */
enum class CameraStateCallback { VISION, RTSP, CAMERA }
