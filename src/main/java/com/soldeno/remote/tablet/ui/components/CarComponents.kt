/*
 * Shared Compose pieces for the tablet's car-facing screens: a full-screen branded scaffold,
 * titles, status lines, buttons, a banner, an icon disc, a numbered step list and the logo.
 * Anything that can be tapped is given a minimum height of CarTouchTarget. Severity's colour is
 * the one link between StatusLine and Banner, so both show a given level in the same hue.
 * AdaptivePanes chooses side-by-side or stacked layout from the width it is actually given, not
 * from the screen size.
 */
package com.soldeno.remote.tablet.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soldeno.remote.tablet.R
import com.soldeno.remote.tablet.ui.theme.BrandBackground
import com.soldeno.remote.tablet.ui.theme.StatusColors

/** Minimum height of anything the driver touches. */
val CarTouchTarget: Dp = 64.dp

enum class KeypadMode { Digits, License, Email }

/**
 * Each level carries one colour from StatusColors, and StatusLine and Banner read it directly, so
 * changing a colour here changes every status display.
 */
enum class Severity(val color: Color) {
    Pending(StatusColors.Pending),
    Warning(StatusColors.Warning),
    Error(StatusColors.Error),
}

/** Brand background with a centred, scrollable column of content. */
@Composable
fun ScreenScaffold(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The brand background fills the whole screen even when the content is shorter than the
    // screen.
    Box(modifier.fillMaxSize().background(BrandBackground)) {
        // Text and icons that set no colour of their own take onBackground, so they stay readable
        // on BrandBackground instead of using the theme's default content colour.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            // verticalScroll comes before padding, so the 32 dp padding belongs to the scrolled
            // content and moves with it rather than staying as a fixed frame.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content,
            )
        }
    }
}

@Composable
fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)
}

/**
 * isPending swaps the 12 dp dot for a 20 dp spinner of the same colour; the text keeps the
 * severity colour in both cases.
 */
@Composable
fun StatusLine(severity: Severity, text: String, isPending: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (isPending) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = severity.color, strokeWidth = 2.dp)
        } else {
            Box(Modifier.size(12.dp).background(severity.color, CircleShape))
        }
        Text(text, style = MaterialTheme.typography.bodyLarge, color = severity.color)
    }
}

@Composable
fun CarButton(label: String, onClick: () -> Unit, primary: Boolean = true, enabled: Boolean = true, busy: Boolean = false) {
    // Busy replaces the label with a spinner, so the button keeps its place in the layout without
    // showing the text.
    val body: @Composable RowScope.() -> Unit = {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) else Text(label)
    }
    // Both button styles share this minimum height, so primary and tonal buttons sit at the same
    // 64 dp touch height.
    val modifier = Modifier.heightIn(min = CarTouchTarget)
    // A busy button is disabled even if enabled is true, which stops a second tap while work is in
    // progress.
    if (primary) Button(onClick, modifier, enabled = enabled && !busy, content = body)
    else FilledTonalButton(onClick, modifier, enabled = enabled && !busy, content = body)
}

@Composable
fun SecondaryAction(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The icon has no content description, so the label is the only text accessibility services
    // read.
    TextButton(onClick = onClick, modifier = modifier.heightIn(min = CarTouchTarget), enabled = enabled) {
        Icon(icon, contentDescription = null)
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
fun ActionRow(content: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** Two panes side by side on wide screens, stacked otherwise. */
@Composable
fun AdaptivePanes(primary: @Composable ColumnScope.() -> Unit, secondary: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The split depends on the width this box is given: a 1280 dp wide content area gives two
        // columns, while a 600 dp one stacks primary above secondary.
        if (maxWidth >= 720.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
                // Equal weights give each pane half the row, less the 32 dp gap.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp), content = primary)
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { secondary() }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                primary()
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { secondary() }
            }
        }
    }
}

@Composable
fun Banner(severity: Severity, title: String, message: String, primaryLabel: String, onPrimary: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = severity.color)
            Text(message, style = MaterialTheme.typography.bodyMedium)
            // The banner's action always uses the tonal style, whatever the severity.
            CarButton(label = primaryLabel, onClick = onPrimary, primary = false)
        }
    }
}

@Composable
fun IconDisc(icon: ImageVector) {
    // A 200 dp circle holding a 96 dp icon; both colours come from the theme's primary container
    // pair.
    Box(Modifier.size(200.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(96.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

@Composable
fun StepList(steps: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Numbering starts at 1 from the list index, so steps arrive without their own numbers.
        steps.forEachIndexed { index, step ->
            Text("${index + 1}. $step", style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun SoldenoLogo(size: Dp) {
    Image(painterResource(R.drawable.soldeno_logo), contentDescription = "Soldeno", modifier = Modifier.size(size))
}
