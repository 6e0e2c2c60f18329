/*
 * Builds a touch-screen code entry panel: a read-only text field and a submit button above an
 * on-screen keypad whose keys depend on KeypadMode. CodeEntry lays out the field and button, then
 * passes the mode, a keypad enabled flag and the key callbacks to CarKeypad, which builds rows of
 * CarKeypadKey buttons. Key taps only report strings through onKey and onBackspace, so the caller
 * holds the text and passes it back as value. The format functions at the end clean raw text for
 * each mode.
 */
package com.soldeno.remote.tablet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Used both as the key's label and as the text sent by one tap.
 */
private const val GMAIL = "@gmail.com"

/**
 * Caps the panel at 520dp for digits and 760dp for other modes, and places the optional content
 * slot between the field row and the keypad.
 */
@Composable
fun ColumnScope.CodeEntry(
    value: String,
    placeholder: String,
    buttonText: String,
    buttonEnabled: Boolean,
    loading: Boolean,
    isError: Boolean,
    mode: KeypadMode,
    onSubmit: () -> Unit,
    onKey: (String) -> Unit,
    onBackspace: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    Column(
        modifier = Modifier
            .widthIn(max = if (mode == KeypadMode.Digits) 520.dp else 760.dp)
            .fillMaxWidth()
            .align(Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        BoxWithConstraints {
            // The field is read-only and ignores onValueChange, so its text changes only when the
            // caller passes a new value.
            val field: @Composable (Modifier) -> Unit = {
                OutlinedTextField(
                    value = value,
                    onValueChange = {},
                    modifier = it,
                    readOnly = true,
                    singleLine = true,
                    isError = isError,
                    placeholder = { Text(placeholder) },
                    textStyle = if (mode == KeypadMode.Digits) MaterialTheme.typography.headlineSmall
                    else MaterialTheme.typography.titleLarge
                )
            }
            // The button is disabled while loading, whatever buttonEnabled says, and a spinner
            // replaces its label.
            val button: @Composable (Modifier) -> Unit = {
                Button(
                    onClick = onSubmit,
                    modifier = it.heightIn(min = CarTouchTarget),
                    enabled = buttonEnabled && !loading
                ) {
                    if (loading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    } else {
                        Text(buttonText)
                    }
                }
            }

            // Side by side on wide screens, stacked otherwise
            if (maxWidth >= 480.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the field the row width left over after the button's own
                    // width.
                    field(Modifier.weight(1f))
                    button(Modifier)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    field(Modifier.fillMaxWidth())
                    button(Modifier.fillMaxWidth())
                }
            }
        }

        content()

        // Passing !loading stops key taps while a submit is in progress.
        CarKeypad(mode, !loading, onKey, onBackspace)
    }
}

@Composable
private fun CarKeypad(mode: KeypadMode, enabled: Boolean, onKey: (String) -> Unit, onBackspace: () -> Unit) {
    val rows = when (mode) {
        KeypadMode.Digits -> DIGIT_ROWS
        KeypadMode.License -> LETTER_ROWS
        // Lowercasing leaves the digit row unchanged and turns only the letter rows into
        // lowercase.
        KeypadMode.Email -> LETTER_ROWS.map { it.lowercase() }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rows.forEachIndexed { index, row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Keeps the lone "0" key aligned under the middle column
                if (mode == KeypadMode.Digits && index == rows.lastIndex) {
                    // The spacer, "0" and the backspace key each take weight 1, which gives three
                    // equal cells like the rows above.
                    Box(Modifier.weight(1f))
                }
                row.forEach { character ->
                    CarKeypadKey(
                        enabled = enabled,
                        label = character.toString(),
                        modifier = Modifier.weight(1f)
                    ) { onKey(character.toString()) }
                }
                // Backspace goes at the end of the last row. In letter modes "ZXCVBNM" plus a
                // weight-2 backspace makes 9 weight units, so each of those letters gets about a
                // ninth of the row.
                if (index == rows.lastIndex) {
                    CarKeypadKey(
                        enabled = enabled,
                        label = "Xóa",
                        modifier = Modifier.weight(if (mode == KeypadMode.Digits) 1f else 2f),
                        style = MaterialTheme.typography.titleMedium
                    ) { onBackspace() }
                }
            }
        }
        // The extra email row has four symbol keys at weight 1 and the domain key at weight 3, 7
        // units in all.
        if (mode == KeypadMode.Email) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                EMAIL_KEYS.forEach { label ->
                    CarKeypadKey(
                        enabled = enabled,
                        label = label,
                        modifier = Modifier.weight(1f),
                        onClick = { onKey(label) }
                    )
                }
                CarKeypadKey(
                    enabled = enabled,
                    label = GMAIL,
                    modifier = Modifier.weight(3f),
                    style = MaterialTheme.typography.titleMedium
                ) { onKey(GMAIL) }
            }
        }
    }
}

/**
 * Zero content padding and a single line let narrow weighted keys still show their label.
 */
@Composable
private fun RowScope.CarKeypadKey(
    enabled: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    onClick: () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = CarTouchTarget),
        enabled = enabled,
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(label, maxLines = 1, style = style)
    }
}

private val LETTER_ROWS = listOf("1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
private val DIGIT_ROWS = listOf("123", "456", "789", "0")
private val EMAIL_KEYS = listOf("@", ".", "_", "-")

/**
 * Keeps only ASCII digits, then cuts to length, which must not be negative or take throws. For
 * example, "12a3-45" with length 4 gives "1234".
 */
fun formatDigitsInput(raw: String, length: Int): String =
    raw.filter { it in '0'..'9' }.take(length)

/**
 * Uppercases before filtering so lowercase letters survive, drops dashes and other symbols, keeps
 * 12 characters and groups them in fours. For example, "ab 12-cd34ef" gives "AB12-CD34-EF", and
 * running it again on that result returns the same string.
 */
fun formatLicenseInput(raw: String): String =
    raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(12).chunked(4).joinToString("-")

fun formatEmailInput(raw: String): String {
    // Input is cut to 100 characters before the '@' handling, so an '@' beyond that point is never
    // seen.
    val value = raw.lowercase().filterNot(Char::isWhitespace).take(100)
    val ats = value.indexOf('@')
    // Only the first '@' is kept
    return if (ats < 0) value else value.substring(0, ats + 1) + value.substring(ats + 1).replace("@", "")
}
