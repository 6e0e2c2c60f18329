/*
 * Shows an account's licenses as a card of rows, with usable licenses sorted first, and lets the
 * user copy any code or start activating a usable one. LicenseListScreen sorts and counts the
 * list, builds one copy callback and one activate callback per row, and hands them to LicenseRow.
 * formatDateForDisplay and statusLabel build each row's second line of text. While busyCode is
 * non-null, the back action and every activate button are disabled, and only the row whose code
 * equals busyCode shows as busy. The activation itself is left to the onUseLicense callback.
 */
package com.soldeno.remote.tablet.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.soldeno.remote.tablet.core.LicenseItem
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.SecondaryAction
import com.soldeno.remote.tablet.ui.components.Severity
import com.soldeno.remote.tablet.ui.components.StatusLine
import com.soldeno.remote.tablet.ui.components.CarButton
import com.soldeno.remote.tablet.ui.components.CarTouchTarget
import com.soldeno.remote.tablet.ui.theme.StatusColors

/**
 * busyCode marks an activation in progress by holding that license's code. errorMessage appears
 * only when it is neither null nor blank.
 */
@Composable
fun LicenseListScreen(
    email: String,
    licenses: List<LicenseItem>,
    onBack: () -> Unit,
    onUseLicense: (licenseCode: String) -> Unit,
    modifier: Modifier = Modifier,
    busyCode: String? = null,
    errorMessage: String? = null,
) {
    val context = LocalContext.current
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Usable licenses come first, then expiresAt in descending string order, so a later yyyy-MM-dd
    // value sorts above an earlier one. A null expiry is compared as "" and falls to the bottom of
    // its group.
    val licensesSorted = licenses.sortedWith(
        compareByDescending<LicenseItem> { it.usable }.thenByDescending { it.expiresAt ?: "" }
    )
    // Counted on the unsorted list, which gives the same number as the sorted one.
    val usableCount = licenses.count { it.usable }

    ScreenScaffold(modifier = modifier) {
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The email and its separator are added only for a non-blank email. For example, with
            // a blank email, 3 licenses and 2 usable, the subtitle is just the count part with 3
            // and 2.
            val subtitle = buildString {
                if (email.isNotBlank()) {
                    append(email)
                    append("  ·  ")
                }
                append("${licenses.size} license, $usableCount dùng được")
            }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            if (!errorMessage.isNullOrBlank()) {
                StatusLine(Severity.Error, errorMessage)
            }

            // An empty list shows a warning instead of the card, but the back action below still
            // appears.
            if (licenses.isEmpty()) {
                StatusLine(Severity.Warning, "Không có license nào.")
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                ) {
                    // A divider goes before every row except the first, so dividers sit only
                    // between rows.
                    licensesSorted.forEachIndexed { index, item ->
                        if (index > 0) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                        val isThisBusy = busyCode == item.licenseCode
                        // This is the same for every row, so one pending activation disables all
                        // activate buttons, not just the busy one.
                        val enabled = busyCode == null
                        // The lambda is remembered per row, keyed on the item. A changed or
                        // reordered item therefore gets a new lambda instead of reusing one that
                        // copies another row's code.
                        val copyLicense = remember(clipboard, item, context) {
                            {
                                clipboard.setPrimaryClip(ClipData.newPlainText("license", item.licenseCode))
                                Toast.makeText(context, "Đã sao chép mã license", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // This is keyed on onUseLicense as well, so a new callback from the caller
                        // is picked up rather than the stale one being kept.
                        val useThisLicense = remember(onUseLicense, item) {
                            {
                                onUseLicense(item.licenseCode)
                            }
                        }
                        LicenseRow(
                            item = item,
                            isThisBusy = isThisBusy,
                            enabled = enabled,
                            copyLicense = copyLicense,
                            useThisLicense = useThisLicense,
                        )
                    }
                }
            }
            // Back is disabled under the same busyCode rule as the activate buttons.
            SecondaryAction("Quay lại", Icons.AutoMirrored.Filled.ArrowBack, onClick = onBack, enabled = busyCode == null, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

@Composable
private fun LicenseRow(
    item: LicenseItem,
    isThisBusy: Boolean,
    enabled: Boolean,
    copyLicense: () -> Unit,
    useThisLicense: () -> Unit,
) {
    // Only the code text is dimmed to this alpha. The status line instead switches colour based on
    // usable.
    val rowAlpha = if (item.usable) 1f else 0.55f
    // The minimum height is CarTouchTarget plus 16 dp, which equals the touch target plus the 8 dp
    // padding above and below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = CarTouchTarget.plus(16.dp))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.licenseCode,
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
                color = Color.White.copy(alpha = rowAlpha),
            )
            // The line reads status label, then the expiry date, so an inactive license with no
            // expiry shows the not-activated wording twice.
            Text(
                text = "${statusLabel(item)} · Hết hạn ${formatDateForDisplay(item.expiresAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = if (item.usable) StatusColors.Ok else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
         // Copying is offered on every row, including ones that cannot be activated.
         IconButton(
            onClick = copyLicense,
            modifier = Modifier.size(CarTouchTarget),
        ) { Icon(Icons.Default.ContentCopy, contentDescription = "Sao chép") }
        // Rows that are not usable get no activate button at all, rather than a disabled one.
        if (item.usable) {
            CarButton(
                label = "Kích hoạt",
                onClick = useThisLicense,
                enabled = enabled,
                busy = isThisBusy,
            )
        }
    }
}

// Turns "yyyy-MM-dd[T...]" into "dd/MM/yyyy"; anything else is shown trimmed as is.
private fun formatDateForDisplay(isoOrNull: String?): String {
    // Null or blank input yields the same label that statusLabel uses for INACTIVE.
    if (isoOrNull.isNullOrBlank()) return "Chưa kích hoạt"
    val trimmed = isoOrNull.trim()
    return try {
        // Any time part after T is dropped before splitting, so "yyyy-MM-ddThh:mm" becomes
        // "dd/MM/yyyy". A value that does not split into exactly three parts is returned trimmed.
        val date = trimmed.substringBefore("T").trim().split("-")
        if (date.size == 3) "${date[2]}/${date[1]}/${date[0]}" else trimmed
    } catch (_: Exception) {
        trimmed
    }
}

/**
 * The branches are checked in order, so usable outranks any status. Any status other than REVOKED
 * or INACTIVE, including null, gets the expired label.
 */
private fun statusLabel(item: LicenseItem): String = when {
    item.usable -> "Còn hạn"
    item.status == "REVOKED" -> "Bị khoá"
    item.status == "INACTIVE" -> "Chưa kích hoạt"
    else -> "Đã hết hạn"
}
