/*
 * Defines four fixed status colors that any screen can reference directly.
 */
package com.soldeno.remote.tablet.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Status semantic colors used app-wide.
 */
object StatusColors {
    val Ok = Color(0xFF6FD08C)
    val Pending = Color(0xFF8CC8FF)
    val Warning = Color(0xFFFFC46B)
    val Error = Color(0xFFFF8F8F)
}
