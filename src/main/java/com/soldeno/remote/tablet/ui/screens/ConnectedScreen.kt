/*
 * Shows the connected image filling the screen over the brand background; a caller's modifier is
 * applied first, then the box fills the screen.
 */
package com.soldeno.remote.tablet.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.soldeno.remote.tablet.R
import com.soldeno.remote.tablet.ui.theme.BrandBackground

@Composable
fun ConnectedScreen(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandBackground),
        contentAlignment = Alignment.Center
    ) {
        // Crop scales the image to cover the whole box, trimming edges when aspect ratios differ,
        // so the background shows only through transparent pixels.
        Image(
            painter = painterResource(id = R.drawable.image_connected),
            contentDescription = "Connected",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
