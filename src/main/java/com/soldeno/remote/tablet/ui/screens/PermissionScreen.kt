/*
 * Renders one step of the permission setup flow as a two-pane screen, with text and buttons in the
 * primary pane and a large icon in the secondary one. The private content helper turns the step
 * and runtime labels into a title, body and icon. The step counter comes from the enum's
 * declaration order, so reordering PermissionStep entries changes both the numbers shown and the
 * walk order. The blocked flag makes the main button open app settings and adds a warning banner.
 */
package com.soldeno.remote.tablet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.soldeno.remote.tablet.ui.components.ActionRow
import com.soldeno.remote.tablet.ui.components.AdaptivePanes
import com.soldeno.remote.tablet.ui.components.Banner
import com.soldeno.remote.tablet.ui.components.CarButton
import com.soldeno.remote.tablet.ui.components.IconDisc
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.ScreenTitle
import com.soldeno.remote.tablet.ui.components.Severity

/**
 * Grant one setup permission at a time: step counter, title, explanation, icon and
 * the action buttons. This screen only renders the given step.
 *
 * When a runtime grant was permanently denied ("don't ask again"), the OS shows no
 * dialog at all, so the primary action becomes "open settings" with clear guidance.
 */
@Composable
fun PermissionScreen(
    step: PermissionStep,
    runtimeLabels: List<String>,
    blocked: Boolean,
    onAllow: () -> Unit,
    onLater: () -> Unit,
    onOpenAppSettings: () -> Unit,
) {
    // Destructuring relies on content returning title, body and icon in that order.
    val (title, body, icon) = content(step, runtimeLabels)
    ScreenScaffold {
        // The counter below shows ordinal + 1 of entries.size, so Overlay reads as step 2 of 3.
        AdaptivePanes(
            primary = {
                Text(
                    "Bước ${step.ordinal + 1}/${PermissionStep.entries.size}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ScreenTitle(title)
                Text(body, style = MaterialTheme.typography.bodyLarge)
                if (blocked) {
                    Banner(
                        Severity.Warning,
                        "Quyền đã bị từ chối",
                        message = "Hệ thống không hiện lại hộp thoại. Hãy mở cài đặt, vào mục Quyền " +
                            "và cho phép.",
                        primaryLabel = "Mở cài đặt",
                        onPrimary = onOpenAppSettings,
                    )
                }
                ActionRow {
                    // While blocked, this button and the banner both call onOpenAppSettings, so
                    // onAllow cannot be reached from the screen.
                    CarButton(
                        label = if (blocked) "Mở cài đặt" else "Cho phép",
                        onClick = if (blocked) onOpenAppSettings else onAllow,
                    )
                    // Only NotificationListener sets optional, so the other steps never invoke
                    // onLater from here.
                    if (step.optional) {
                        CarButton(label = "Để sau", onClick = onLater, primary = false)
                    }
                }
            },
            secondary = { IconDisc(icon) },
        )
    }
}

/**
 * The when has no else branch, so adding a PermissionStep entry fails to compile until this
 * mapping handles it.
 */
private fun content(step: PermissionStep, labels: List<String>): Triple<String, String, ImageVector> =
    when (step) {
        PermissionStep.Runtime -> {
            // Labels are joined and then lowercased, so ["Camera", "Location"] becomes "camera,
            // location". An empty list falls back to a generic phrase.
            val what = labels.joinToString(", ").lowercase().ifEmpty { "quyền ứng dụng" }
            Triple(
                "Cho phép $what",
                "Nova cần các quyền này để xem camera của xe trên điện thoại, gửi " +
                    "vị trí xe và chạy ổn định khi bật máy.",
                Icons.Filled.PhotoCamera,
            )
        }
        PermissionStep.Overlay -> Triple(
            "Cho phép hiển thị trên ứng dụng khác",
            "Giúp camera của xe mở được ngay sau mỗi lần bật máy. Ở màn hình tiếp " +
                "theo, bật Nova Link rồi quay lại.",
            Icons.Filled.Layers,
        )
        PermissionStep.NotificationListener -> Triple(
            "Cho phép đọc thông báo",
            "Để hiện tên bài hát đang phát trên điện thoại. Bạn có thể bỏ qua " +
                "bước này.",
            Icons.Filled.MusicNote,
        )
    }
