package app.talrero

/** Constants of the local camera-sharing protocol. */
object ShareProtocol {
    /** Selector-66 controls only the playback owner may send: pause, stop, resume and seek. */
    val ownerOnlyControls = setOf(9, 10, 12, 50)
}
