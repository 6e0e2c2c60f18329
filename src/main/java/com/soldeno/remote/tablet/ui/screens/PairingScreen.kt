/*
 * Shows the tablet's pairing screen: it works out a tablet id, connects the pairing socket, asks
 * the server for a pairing code, and displays that code alongside a QR image. The tablet id is
 * looked up in three places in turn: the "soldeno_prefs" SharedPreferences, then SocketService,
 * then a timestamp that is generated and saved back to prefs. Three Unit-keyed effects run once
 * each time the screen enters composition. One fills qrData, one connects the socket and installs
 * the success handler, and one polls for a code. The code arrives through a callback on
 * SocketManager and is written into pairingCode, which both panes read.
 */
package com.soldeno.remote.tablet.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.soldeno.remote.tablet.core.PairingHelper
import com.soldeno.remote.tablet.ui.components.AdaptivePanes
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.ScreenTitle
import com.soldeno.remote.tablet.ui.components.Severity
import com.soldeno.remote.tablet.ui.components.StatusLine
import com.soldeno.remote.tablet.ui.components.StepList
import app.socket.SocketManager
import app.socket.SocketService

@Composable
fun PairingScreen(
    context: Context,
    onPairingSuccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An empty string means the tablet id is not resolved yet, and the secondary pane draws no QR
    // code until it is.
    val qrData = remember { mutableStateOf("") }
    val pairingCode = remember { mutableStateOf<String?>(null) }
    val isWaiting = remember { mutableStateOf(true) }

    // LẤY tabletId để tạo dữ liệu mã QR
    LaunchedEffect(Unit) {
        try {
            // THỬ LẤY TỪ SharedPreferences TRƯỚC
            val prefs = context.getSharedPreferences("soldeno_prefs", android.content.Context.MODE_PRIVATE)
            // A saved non-empty id takes priority, so a timestamp id generated on an earlier
            // launch is reused.
            var id = prefs.getString("tabletId", null)
            
            // Nếu không có trong SharedPreferences, lấy từ SocketService
            if (id.isNullOrEmpty()) {
                // If the service lookup throws, the result is null and the code falls through to
                // generating a timestamp id.
                val svc = try { SocketService.getInstance(context) } catch (e: Exception) { null }
                id = svc?.tabletId
                
                // Nếu vẫn không có, tạo tabletId mới từ thời gian hiện tại
                if (id.isNullOrEmpty()) {
                    val now = java.util.Calendar.getInstance()
                    val year = now.get(java.util.Calendar.YEAR)
                    // Calendar.MONTH is zero-based, so January is 0, and one is added to get the
                    // usual 1–12 month.
                    val month = now.get(java.util.Calendar.MONTH) + 1
                    val day = now.get(java.util.Calendar.DAY_OF_MONTH)
                    val hour = now.get(java.util.Calendar.HOUR_OF_DAY)
                    val minute = now.get(java.util.Calendar.MINUTE)
                    val second = now.get(java.util.Calendar.SECOND)
                    // This produces 14 digits: a four-digit year, then two digits each for month,
                    // day, hour, minute and second. It uses Locale.US so the digits are always
                    // ASCII.
                    id = String.format(java.util.Locale.US, "%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second)
                    // Lưu tabletId vào SharedPreferences
                    prefs.edit().putString("tabletId", id).apply()
                }
            }
            
            // The "ERROR" text is used only when id is null at this point.
            qrData.value = id ?: "ERROR"
        } catch (e: Exception) {
            // This epoch-millisecond value becomes the QR prefix but is not written to prefs, so
            // the socket effect below does not see it.
            qrData.value = System.currentTimeMillis().toString() // fallback
        }
    }

    // Kết nối pairing socket
    LaunchedEffect(Unit) {
        try {
            val svc = SocketService.getInstance(context)
            val sm = SocketManager.getInstance(context)
            
            // Lấy tabletId từ SharedPreferences, nếu không có thì lấy từ SocketService
            val prefs = context.getSharedPreferences("soldeno_prefs", android.content.Context.MODE_PRIVATE)
            // This reads prefs on its own, separately from the effect above, and falls back to the
            // service's id only.
            var savedTabletId = prefs.getString("tabletId", null)
            if (savedTabletId.isNullOrEmpty()) {
                savedTabletId = svc.tabletId
            }
            
            // Connect pairing socket
            val currentTabletId = savedTabletId
            // When neither prefs nor the service supplies an id, no pairing socket is opened. The
            // success callback is still assigned.
            if (!currentTabletId.isNullOrEmpty()) {
                sm.connectPairingSocket(currentTabletId)
            }
            
            // This handler stays installed after the screen leaves, because onDispose below clears
            // only the code callback.
            sm.pairingSuccessCallback = { data ->
                try {
                    val deviceId = data["deviceId"] as? String
                    val tabletId = data["tabletId"] as? String
                    
                    // The event is acted on only if both fields are present as strings; otherwise
                    // it is ignored without a log entry.
                    if (deviceId != null && tabletId != null) {
                        // Save pairing info
                        val success = PairingHelper.savePairingInfo(context, deviceId, tabletId)
                        
                        // onPairingSuccess runs only after PairingHelper reports that the pairing
                        // info was saved.
                        if (success) {
                            // Pairing thành công
                            onPairingSuccess()
                        } else {
                            android.util.Log.e("PairingScreen", "Failed to save pairing info, not restarting")
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("PairingScreen", "Error handling pairing success", e)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("PairingScreen", "Pairing socket setup failed", e)
        }
    }

    // Nhận mã ghép nối từ SocketManager
    DisposableEffect(Unit) {
        // Registering in a DisposableEffect lets onDispose remove the code receiver, so a stale
        // screen's state is no longer written after it is gone.
        val sm = SocketManager.getInstance(context)
        sm.pairingCodeCallback = { code ->
            pairingCode.value = code
        }
        // Only the code receiver is cleared. The socket connection and sm.pairingSuccessCallback stay in place.
        onDispose {
            // Chỉ gỡ callback nhận mã, không ngắt kết nối
            sm.pairingCodeCallback = null
        }
    }

    // Tự động gửi yêu cầu mã ghép nối: mỗi 3 giây khi chưa có mã, mỗi 5 phút khi đã có
    LaunchedEffect(Unit) {
        val sm = SocketManager.getInstance(context)
        while (true) {
            // The request is skipped while the socket is missing or disconnected. The loop still
            // waits and tries again on the next pass.
            val socket = sm.pairingSocket?.takeIf { it.connected() }
            socket?.emit("pairing_code_request")
            
            // The loop polls every 3 s until a code arrives, then refreshes only every 300 s. The
            // loop ends when the effect is cancelled because the screen leaves composition.
            val waitTime = if (pairingCode.value == null) 3_000L else 300_000L // 3s nếu chưa có, 5 phút nếu đã có
            kotlinx.coroutines.delay(waitTime)
        }
    }



    ScreenScaffold(modifier = modifier) {
        AdaptivePanes(
            primary = {
                ScreenTitle(text = "Kết nối xe với Soldeno")
                StepList(
                    steps = listOf(
                        "Mở ứng dụng Soldeno Control trên điện thoại và đăng nhập.",
                        "Chọn xe trong danh sách, rồi quét mã QR này hoặc nhập mã 6 số bên dưới."
                    )
                )

                pairingCode.value?.let { code ->
                    Column {
                        Text(
                            "Mã ghép nối",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The code is split after its third character, so "123456" is shown as
                        // "123 456".
                        Text(
                            text = code.take(3) + " " + code.drop(3),
                            style = MaterialTheme.typography.displayMedium,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp,
                            modifier = Modifier.semantics {
                                // Each character is joined with spaces, so "123456" becomes "1 2 3
                                // 4 5 6" and a screen reader speaks the digits one by one.
                                contentDescription = "Mã ghép nối ${code.toList().joinToString(" ")}"
                            }
                        )
                    }
                }

                StatusLine(
                    severity = Severity.Pending,
                    text = "Đang chờ điện thoại quét mã",
                    isPending = isWaiting.value
                )
            },
            secondary = {
                // Show QR Code only after pairing code is available
                pairingCode.value?.let {
                    // The QR image needs both a pairing code and a non-empty tablet id.
                    if (qrData.value.isNotEmpty()) {
                        // The QR payload is the tablet id followed directly by the code, with no
                        // separator. A 14-digit id plus a 6-digit code gives 20 characters.
                        QRCodeView(data = "${qrData.value}$it")
                    }
                }
            }
        )
    }
}

/**
 * Draws data as a square QR image on a white padded card, or draws nothing if encoding fails.
 */
@Composable
fun QRCodeView(data: String, modifier: Modifier = Modifier) {
    // Keying remember on data means the bitmap is re-encoded only when the payload changes, not on
    // every recomposition.
    val bitmap = remember(data) {
        try {
            // The QR is encoded at 512×512 pixels and then scaled to fit a card at most 320 dp
            // wide.
            BarcodeEncoder().encodeBitmap(data, BarcodeFormat.QR_CODE, 512, 512)
        } catch (e: Exception) { null }
    }
    if (bitmap != null) {
        Box(
            modifier = modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(Color.White, MaterialTheme.shapes.large)
                .padding(16.dp)
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Mã QR ghép nối",
                filterQuality = FilterQuality.None,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
