/*
 * Defines the app's Material 3 look: a gradient brush and an ink color exposed for direct use,
 * plus a private dark color scheme, enlarged typography and rounded shapes that only take effect
 * through SoldenoTheme. The typography starts from the default Typography() and overrides just
 * eight styles, so every other style keeps its Material default. BrandBackground is a Brush, not a
 * slot of the color scheme. Screens must therefore paint it themselves, while MaterialTheme's
 * background stays the flat scheme color.
 */
package com.soldeno.remote.tablet.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Brand palette
// ---------------------------------------------------------------------------

val BrandBackground = Brush.linearGradient(
    colors = listOf(
        Color(0xFF041B45),
        Color(0xFF0A4A8F),
        Color(0xFF0B79AA)
    )
)

/**
 * Dark brand blue; same value as the color scheme's onPrimary and background.
 */
val BrandInk = Color(0xFF062A5C)

// ---------------------------------------------------------------------------
// Color scheme
// ---------------------------------------------------------------------------

private val BrandColors = darkColorScheme(
    primary = Color.White,
    onPrimary = Color(0xFF062A5C),
    primaryContainer = Color(0x33FFFFFF),
    onPrimaryContainer = Color.White,

    secondaryContainer = Color(0x2EFFFFFF),
    onSecondaryContainer = Color.White,

    background = Color(0xFF062A5C),
    onBackground = Color.White,

    surface = Color(0xFF0A3B7A),
    onSurface = Color.White,

    surfaceVariant = Color(0xFF0E4A93),
    onSurfaceVariant = Color(0xFFD6E6F7),

    error = Color(0xFFFFB4B0),
    outline = Color(0x99FFFFFF),
    outlineVariant = Color(0x55FFFFFF)
)

// ---------------------------------------------------------------------------
// Typography — enlarged sizes.
// ---------------------------------------------------------------------------

private val CarTypography =
    Typography().let { base ->
        base.copy(
            headlineLarge = base.headlineLarge.copy(fontSize = 40.sp, fontWeight = FontWeight.SemiBold, lineHeight = 48.sp),
            headlineMedium = base.headlineMedium.copy(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, lineHeight = 40.sp),
            titleLarge = base.titleLarge.copy(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp),
            titleMedium = base.titleMedium.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 30.sp),
            bodyLarge = base.bodyLarge.copy(fontSize = 22.sp, lineHeight = 32.sp),
            bodyMedium = base.bodyMedium.copy(fontSize = 20.sp, lineHeight = 28.sp),
            bodySmall = base.bodySmall.copy(fontSize = 18.sp, lineHeight = 26.sp),
            labelLarge = base.labelLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        )
    }

// ---------------------------------------------------------------------------
// Rounded shapes
// ---------------------------------------------------------------------------

private val CarShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

// ---------------------------------------------------------------------------
// Top-level theme
// ---------------------------------------------------------------------------

@Composable
fun SoldenoTheme(content: @Composable () -> Unit) {
    // Inside this wrapper, reads of MaterialTheme.colorScheme, shapes and typography resolve to
    // the brand values; composables outside it get Material defaults. Because darkColorScheme is
    // applied unconditionally, the system light or dark setting does not change these colors. Any
    // scheme slot not set above, such as secondary or tertiary, takes darkColorScheme's default.
    MaterialTheme(
        colorScheme = BrandColors,
        shapes = CarShapes,
        typography = CarTypography,
        content = content
    )
}
