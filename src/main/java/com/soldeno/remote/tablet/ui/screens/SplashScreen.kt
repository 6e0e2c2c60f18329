/*
 * Shows a full-screen branded splash with the logo, a white spinner and a status line, then hands
 * control to the caller after a fixed three-second wait. Navigation itself is left entirely to
 * onNavigateToNext.
 */
package com.soldeno.remote.tablet.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.soldeno.remote.tablet.ui.components.SoldenoLogo
import com.soldeno.remote.tablet.ui.theme.BrandBackground
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onNavigateToNext: () -> Unit, modifier: Modifier = Modifier) {
    val alpha by animateFloatAsState(targetValue = 1f, animationSpec = tween(1500, easing = FastOutSlowInEasing), label = "fade")
    val scale by animateFloatAsState(targetValue = 1f, animationSpec = tween(1500, easing = FastOutSlowInEasing), label = "scale")
    // Keying on Unit starts the timer once when the screen enters composition, not on each
    // recomposition. If the screen leaves composition before 3000 ms, the coroutine is cancelled
    // and onNavigateToNext is never called.
    LaunchedEffect(Unit) { delay(3000); onNavigateToNext() }
    // The caller's modifier is applied first, so the caller can add to it, but the screen still
    // fills all space and paints the brand background behind the centred column.
    Box(modifier = modifier.fillMaxSize().background(BrandBackground), contentAlignment = Alignment.Center) {
        // Alpha and scale apply to the whole column, so the logo, spinner and text always change
        // together.
        Column(modifier = Modifier.alpha(alpha).scale(scale), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            SoldenoLogo(size = 96.dp)
            Spacer(modifier = Modifier.height(40.dp))
            // No progress value is given, so the spinner is indeterminate and keeps turning until
            // the screen is removed, independent of the timer.
            CircularProgressIndicator(modifier = Modifier.size(50.dp), color = Color.White, strokeWidth = 3.dp)
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = "Đang mở Rovana…", color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
    }
}
