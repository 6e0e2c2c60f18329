package com.soldeno.remote.tablet.ui.screens

/**
 * The permission flow, in the order the user is walked through: runtime
 * permissions, then the floating overlay, then the optional notification‑listener access.
 */
enum class PermissionStep(val optional: Boolean = false) {
    /**
     * Declaration order sets the walk order and the "n/3" counter: Overlay shows 2/3.
     */
    Runtime,
    Overlay,
    NotificationListener(optional = true),
}
