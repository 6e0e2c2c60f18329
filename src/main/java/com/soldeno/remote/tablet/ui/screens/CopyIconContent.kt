package com.soldeno.remote.tablet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// White copy icon used as content on the license list screen
internal val CopyIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Filled.ContentCopy,
        contentDescription = "Sao chép",
        tint = Color.White
    )
}
