package app.camera2

/**
 * Camera sources a stream can be opened on. Ordinals matter: DeviceHelper.sourceToCode/sourceName
 * and ExtraCameraStreamer map sources by position.
 */
enum class CameraSource(
    /** Name the phone sends as cameraSource. */
    val key: String,
    /** SYU video input channel selected before the CVBS camera opens; null for other sources. */
    val channel: Int? = null,
    /** Served by ExtraCameraStreamer rather than the A8 or CVBS pipelines. */
    val isExtraCamera: Boolean = false,
) {
    A8_DASHCAM("a8"),
    CVBS1("cvbs1", channel = 1),
    CVBS2("cvbs2", channel = 2),
    USB("usb", isExtraCamera = true),
    CAM360_FRONT("cam360_front", isExtraCamera = true),
    CAM360_REAR("cam360_rear", isExtraCamera = true),
    CAM360_LEFT("cam360_left", isExtraCamera = true),
    CAM360_RIGHT("cam360_right", isExtraCamera = true),
    A6("a6", isExtraCamera = true);

    /** Other accepted spellings: the constant's own name in lower case. */
    val aliases: Collection<String> get() = setOf(name.lowercase())

    companion object {
        val all: List<CameraSource> = entries
    }
}
