/*
 * Runs a two-step license activation screen: a license code is entered first and sent with the
 * device's ANDROID_ID for quick activation, and a token in the reply finishes the flow. A 409 or
 * 404 reply switches the same screen into email mode, where submit instead sends the code and a
 * normalized email. Both modes share the remembered states and one submit function, and
 * emailRequired decides which branch submit takes and which entry field is drawn. Network calls
 * run on Dispatchers.IO, and the results are applied back in the composition's coroutine scope.
 */
package com.soldeno.remote.tablet.ui.screens

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.soldeno.remote.tablet.core.ActivateVerifyResponse
import com.soldeno.remote.tablet.core.LicenseApiClient
import com.soldeno.remote.tablet.ui.components.CodeEntry
import com.soldeno.remote.tablet.ui.components.KeypadMode
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.SecondaryAction
import com.soldeno.remote.tablet.ui.components.Severity
import com.soldeno.remote.tablet.ui.components.StatusLine
import com.soldeno.remote.tablet.ui.components.formatEmailInput
import com.soldeno.remote.tablet.ui.components.formatLicenseInput
import com.soldeno.remote.tablet.utils.EmailValidator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Số ký tự của mã license đầy đủ (12 ký tự + 2 dấu gạch nối = 14). */
private const val LICENSE_FULL_LENGTH = 14

/**
 * The quick-activation callback receives the token from the response's data object, and the
 * success callback receives the code as typed plus the normalized email.
 */
@Composable
fun LicenseEnterScreen(
    onQuickActivated: (deviceKey: String) -> Unit,
    onActivateSuccess: (licenseCode: String, email: String) -> Unit,
    onForgotLicense: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 1) Nhập license. 2) Email chỉ bật sau khi cần xác minh thiết bị / chỉnh mã.
    val code = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Only a 409 or 404 quick-activation result sets this to true, and only the edit action sets
    // it back to false. The code and email values survive the switch in either direction.
    val emailRequired = remember { mutableStateOf(false) }
    // Null means no error. Both CodeEntry instances derive isError from it, and every key press
    // clears it.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Both entry modes submit through this function, which picks its request by emailRequired
    // rather than by which button was pressed.
    fun submit() {
        val originalEmail = email.value
        // Runs before the length check in both modes, and its result is written back to the state
        // so the field shows the exact value that is later validated.
        email.value = EmailValidator.autoCompleteGmailIfMissingDomain(originalEmail)

        // Only the character count is checked, so "ABCD-EFGH-IJKL" passes with 14 characters and
        // any other length stops here.
        if (code.value.length != LICENSE_FULL_LENGTH) {
            errorMessage.value = "Mã license gồm 12 chữ và số, dạng XXXX-XXXX-XXXX."
            return
        }

        val licenseCode = code.value

        if (!emailRequired.value) {
            isLoading.value = true
            errorMessage.value = null

            scope.launch {
                val verify = withContext(Dispatchers.IO) {
                    // Falls back to an empty string when the platform returns null, so a request
                    // is still sent.
                    val hardwareId = Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    ) ?: ""
                    val url = LicenseApiClient.getLicenseUrl() + "/activate/quick"
                    // Locale.ROOT keeps uppercasing independent of the device language, so the
                    // code letters are not changed by locale-specific rules.
                    val body = mapOf(
                        "licenseCode" to licenseCode.trim().uppercase(Locale.ROOT),
                        "hardwareId" to hardwareId
                    )
                    val (statusCode, response) = LicenseApiClient.postJson(url, body)
                    when {
                        // A 2xx reply counts as success only when data.token is non-blank. For
                        // example, a 200 reply with no token yields success=false with statusCode
                        // 200, which later falls into the generic else branch.
                        statusCode in 200..299 -> {
                            val data = response.optJSONObject("data")
                            val token = data?.optString("token")?.takeIf { it.isNotBlank() }
                            ActivateVerifyResponse(
                                success = token != null,
                                token = token,
                                message = LicenseApiClient.messageOrNull(response),
                                statusCode = statusCode
                            )
                        }
                        else -> {
                            // Without a message field, the text becomes, for example, "HTTP 403".
                            val message = response.optString("message", "HTTP $statusCode")
                            Log.e("LicenseApiClient", "postActivateQuick error: $statusCode - $message")
                            ActivateVerifyResponse(
                                success = false,
                                token = null,
                                message = message,
                                statusCode = statusCode
                            )
                        }
                    }
                }
                // Loading is cleared before any callback or error state is set, so the button is
                // active again whenever an error is shown.
                isLoading.value = false
                if (verify.success && verify.token != null) {
                    onQuickActivated(verify.token)
                } else {
                    val msg = verify.message
                    // On 409, the email step opens and the server message is shown. On 404, it
                    // opens without a message. A 5xx reply shows a fixed retry text, and any other
                    // status shows the server message or a fallback.
                    when (verify.statusCode) {
                        409 -> {
                            emailRequired.value = true
                            errorMessage.value = msg
                        }
                        404 -> {
                            emailRequired.value = true
                            errorMessage.value = null
                        }
                        in 500..599 -> {
                            errorMessage.value = "Kích hoạt thất bại, vui lòng thử lại."
                        }
                        else -> {
                            errorMessage.value = msg ?: "Kích hoạt thất bại. Vui lòng thử lại."
                        }
                    }
                }
            }
            // Without this return, the email-mode checks below would also run for a license-mode
            // submit.
            return
        }

        if (email.value.isBlank()) {
            errorMessage.value = "Vui lòng nhập email."
            return
        }
        if (!EmailValidator.isValid(email.value)) {
            errorMessage.value = "Email không đúng định dạng."
            return
        }

        // Normalize email before sending to API
        val emailNormalized = EmailValidator.normalize(email.value)

        isLoading.value = true
        errorMessage.value = null

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                LicenseApiClient.activate(licenseCode = licenseCode, email = emailNormalized)
            }
            isLoading.value = false

            if (result.success) {
                // The code is passed as entered, not trimmed or uppercased like the
                // quick-activation body, while the email is the normalized form.
                onActivateSuccess(licenseCode, emailNormalized)
            } else {
                errorMessage.value = when {
                    // Server errors hide the response message behind a fixed retry text. Other
                    // failures prefer the server's message.
                    result.statusCode in 500..599 -> "Gửi mã thất bại, vui lòng thử lại."
                    else -> result.message ?: "Gửi mã thất bại. Vui lòng thử lại."
                }
            }
        }
    }

    ScreenScaffold(modifier = modifier) {
        if (!emailRequired.value) {
            CodeEntry(
                value = code.value,
                placeholder = "Mã kích hoạt",
                buttonText = "Kích hoạt",
                buttonEnabled = code.value.length == LICENSE_FULL_LENGTH,
                loading = isLoading.value,
                isError = errorMessage.value != null,
                mode = KeypadMode.License,
                onSubmit = ::submit,
                onKey = {
                    val raw = (code.value + it)
                    code.value = formatLicenseInput(raw)
                    errorMessage.value = null
                },
                onBackspace = {
                    val raw = code.value.filter { ch -> ch != '-' }.dropLast(1)
                    code.value = formatLicenseInput(raw)
                    errorMessage.value = null
                },
                content = {
                    errorMessage.value?.let { StatusLine(Severity.Error, it) }
                }
            )
            SecondaryAction(
                label = "Quên license?",
                icon = Icons.Filled.HelpOutline,
                onClick = onForgotLicense
            )
        } else {
            // Shows the code being activated, because the license keypad is hidden in email mode.
            Text(
                "Mã license: ${code.value} — nhập email để nhận mã xác thực.",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            CodeEntry(
                value = email.value,
                placeholder = "Email",
                buttonText = "Gửi mã",
                buttonEnabled = email.value.isNotBlank(),
                loading = isLoading.value,
                isError = errorMessage.value != null,
                mode = KeypadMode.Email,
                onSubmit = ::submit,
                onKey = {
                    email.value = formatEmailInput(email.value + it)
                    errorMessage.value = null
                },
                onBackspace = {
                    email.value = email.value.dropLast(1)
                    errorMessage.value = null
                },
                content = {
                    errorMessage.value?.let { StatusLine(Severity.Error, it) }
                }
            )
            SecondaryAction(
                label = "Sửa mã license",
                icon = Icons.Filled.Edit,
                onClick = {
                    emailRequired.value = false
                    errorMessage.value = null
                }
            )
        }
    }
}
