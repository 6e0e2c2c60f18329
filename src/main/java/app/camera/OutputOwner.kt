package app.camera

/** Who produces the CVBS frames being published: an own Camera2 session or the vision relay. */
enum class OutputOwner {
    OWN,
    VISION,
}
