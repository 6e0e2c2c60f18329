/*
 * Collects a six-digit code from an on-screen keypad and posts it to the license server's
 * activate-verify or forgot-verify endpoint, chosen by isActivate, then passes the outcome to the
 * matching callback or shows an error line. All screen state lives in remembered Compose state.
 * submit() does the network call and JSON parsing on Dispatchers.IO and writes the results back
 * into that state. The resend button starts a countdown that keeps it disabled, and it requests a
 * new code through LicenseApiClient.
 */
package com.soldeno.remote.tablet.ui.screens

import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.soldeno.remote.tablet.core.ActivateVerifyResponse
import com.soldeno.remote.tablet.core.ForgotVerifyResponse
import com.soldeno.remote.tablet.core.LicenseApiClient
import com.soldeno.remote.tablet.core.LicenseItem
import com.soldeno.remote.tablet.ui.components.ActionRow
import com.soldeno.remote.tablet.ui.components.CodeEntry
import com.soldeno.remote.tablet.ui.components.KeypadMode
import com.soldeno.remote.tablet.ui.components.SecondaryAction
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.Severity
import com.soldeno.remote.tablet.ui.components.StatusLine
import com.soldeno.remote.tablet.ui.components.formatDigitsInput
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used in three places: formatDigitsInput caps typed input at this length, the confirm button is
 * enabled only at this length, and submit() checks it again before any request.
 */
private const val CODE_LENGTH = 6

/**
 * The callbacks fire only after a verify that succeeds. When isActivate is true, licenseCode must
 * be non-null, or submit() shows an error and sends nothing.
 */
@Composable
fun LicenseVerifyCodeScreen(
    email: String,
    isActivate: Boolean,
    licenseCode: String?, // Only used for activate
    onActivateSuccess: (token: String) -> Unit,
    onForgotSuccess: (licenses: List<LicenseItem>, activateToken: String?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    var code by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Seconds left before resend is allowed. Zero means the resend button is enabled.
    var resendCountdown by remember { mutableStateOf(0) }
    // Work launched here is cancelled when the screen leaves composition, so a request in flight
    // is dropped when the user navigates away.
    val scope = rememberCoroutineScope()

    // Countdown timer
    LaunchedEffect(resendCountdown) {
        // The effect is keyed on resendCountdown, so each decrement restarts it and schedules the
        // next tick. A value of 56 counts down to 0 over about 56 seconds, then stops because this
        // guard fails.
        if (resendCountdown > 0) {
            delay(1000)
            resendCountdown--
        }
    }

    // Checks input locally first and returns early with an error message, so incomplete input
    // never reaches the network.
    fun submit() {
        if (code.length != CODE_LENGTH) {
            errorMessage = "Vui lòng nhập đủ 6 số."
            return
        }

        if (isActivate && licenseCode == null) {
            errorMessage = "Thiếu mã license."
            return
        }

        // Setting loading before the launch lets CodeEntry show progress at once. Both branches
        // below clear it when their result arrives.
        isLoading = true
        errorMessage = null

        scope.launch {
            // licenseCode is checked again here so the compiler can treat it as non-null inside
            // the IO block.
            if (isActivate && licenseCode != null) {
                val result = withContext(Dispatchers.IO) {
                    val url = LicenseApiClient.getLicenseUrl() + "/activate/verify"
                    // License code is trimmed and upper-cased, and email is trimmed and
                    // lower-cased, so differences in case or spacing in user input do not change
                    // the request.
                    val body = mapOf(
                        "licenseCode" to licenseCode.trim().uppercase(),
                        "email" to email.trim().lowercase(),
                        "code" to code.trim()
                    )
                    val (statusCode, json) = LicenseApiClient.postJson(url, body)

                    // For a 2xx reply, success comes from the JSON "success" field and the token
                    // from data.token, where an empty string becomes null. Any other status keeps
                    // its code so the UI can map 5xx separately.
                    if (statusCode in 200..299) {
                        val data = json.optJSONObject("data")
                        ActivateVerifyResponse(
                            json.optBoolean("success", false),
                            data?.optString("token")?.takeIf { it.isNotEmpty() },
                            LicenseApiClient.messageOrNull(json),
                            null
                        )
                    } else {
                        // When the body has no message, the text becomes "HTTP <status>", for
                        // example "HTTP 404".
                        val msg = json.optString("message", "HTTP $statusCode")
                        Log.e("LicenseApiClient", "postActivateVerify error: $statusCode - $msg")
                        ActivateVerifyResponse(false, null, msg, statusCode)
                    }
                }

                isLoading = false
                val token = result.token
                // Both conditions are required. A reply with success true but no token falls
                // through to the error branch.
                if (result.success && token != null) {
                    onActivateSuccess(token)
                } else {
                    // Any 5xx status shows the generic retry text. Other failures show the
                    // server's message, or a fallback when there is none.
                    errorMessage = when (result.statusCode) {
                        in 500..599 -> "Gửi mã thất bại, vui lòng thử lại."
                        else -> result.message ?: "Mã không đúng hoặc đã hết hạn."
                    }
                }
            } else {
                // Forgot flow - verify code
                val result = withContext(Dispatchers.IO) {
                    val url = LicenseApiClient.getLicenseUrl() + "/forgot/verify"
                    val body = mapOf(
                        "email" to email.trim().lowercase(),
                        "code" to code.trim()
                    )
                    val (statusCode, json) = LicenseApiClient.postJson(url, body)

                    if (statusCode in 200..299) {
                        val licenses = mutableListOf<LicenseItem>()
                        // The licenses array is read from the top level first, and from
                        // data.licenses only when the top level has none.
                        val licensesArray = json.optJSONArray("licenses")
                            ?: json.optJSONObject("data")?.optJSONArray("licenses")
                        licensesArray?.let { array ->
                            for (i in 0 until array.length()) {
                                array.optJSONObject(i)?.let { it ->
                                    val expiresAt = it.optString("expiresAt", "")
                                        .takeIf { it.isNotEmpty() && it != "null" }
                                    val status = it.optString("status", "").takeIf { it.isNotEmpty() }
                                    val licenseCode = it.optString("licenseCode", "")
                                    // An explicit "usable" flag from the server wins. Otherwise
                                    // the entry is usable only when status is absent or ACTIVE and
                                    // the expiry date is in the future. A missing expiry, or any
                                    // other status such as "EXPIRED", gives false.
                                    val usable = if (it.has("usable")) {
                                        it.optBoolean("usable")
                                    } else {
                                        if (status == null || status == "ACTIVE") {
                                            if (expiresAt.isNullOrBlank()) {
                                                false
                                            } else {
                                                try {
                                                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                                                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                                                    // Drops fractional seconds and the Z so the text
                                                    // fits the pattern. For example,
                                                    // "2030-01-01T00:00:00.000Z" becomes
                                                    // "2030-01-01T00:00:00", which is parsed as UTC, is
                                                    // in the future, and so gives usable = true.
                                                    val cleanExpiresAt = expiresAt.substringBefore(".").replace("Z", "")
                                                    val expiryDate = sdf.parse(cleanExpiresAt)
                                                    // A null parse result counts as usable, and so does
                                                    // a parse exception (see the catch below).
                                                    expiryDate == null || expiryDate.time > System.currentTimeMillis()
                                                } catch (_: Exception) {
                                                    true
                                                }
                                            }
                                        } else {
                                            false
                                        }
                                    }
                                    // Every object in the array is added, usable or not. Entries
                                    // that are not JSON objects are skipped by optJSONObject.
                                    licenses.add(
                                        LicenseItem(licenseCode, expiresAt, status, usable)
                                    )
                                }
                            }
                        }

                        // activateToken comes only from data. A blank or missing value becomes
                        // null and is passed on as null.
                        val data = json.optJSONObject("data")
                        ForgotVerifyResponse(
                            json.optBoolean("success", false),
                            licenses,
                            LicenseApiClient.messageOrNull(json),
                            activateToken = data?.optString("activateToken")?.takeIf { it.isNotBlank() }
                        )
                    } else {
                        val msg = json.optString("message", "HTTP $statusCode")
                        Log.e("LicenseApiClient", "postForgotVerify error: $statusCode - $msg")
                        ForgotVerifyResponse(false, emptyList(), msg, statusCode)
                    }
                }

                isLoading = false
                // Only the success flag decides the outcome. The license list may be empty and is
                // still passed on.
                if (result.success) {
                    onForgotSuccess(result.licenses, result.activateToken)
                } else {
                    errorMessage = when (result.statusCode) {
                        in 500..599 -> "Gửi mã thất bại, vui lòng thử lại."
                        else -> result.message ?: "Mã không đúng hoặc đã hết hạn."
                    }
                }
            }
        }
    }

    ScreenScaffold(
        modifier = modifier,
    ) {
        Text(
            "Mã xác thực đã gửi tới $email",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The confirm button is enabled only when exactly six digits are entered. Any key press or
        // backspace clears the error, so a stale message disappears as soon as the user edits.
        CodeEntry(
            value = code,
            placeholder = "Mã 6 số",
            buttonText = "Xác nhận",
            buttonEnabled = code.length == CODE_LENGTH,
            loading = isLoading,
            isError = errorMessage != null,
            mode = KeypadMode.Digits,
            onSubmit = ::submit,
            onKey = { value -> 
                code = formatDigitsInput(code + value, CODE_LENGTH)
                errorMessage = null
            },
            onBackspace = { 
                code = code.dropLast(1)
                errorMessage = null
            },
            content = {
                errorMessage?.let { message ->
                    StatusLine(severity = Severity.Error, text = message)
                }
            }
        )

        ActionRow {
            SecondaryAction(
                label = "Quay lại",
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                onClick = onBack
            )

            // The label shows the remaining seconds while counting down. A tap sets the countdown
            // to 56, which disables the button, clears the code and the error, and sends the
            // request on IO. The screen does not read the call's result.
            SecondaryAction(
                label = if (resendCountdown > 0) "Gửi lại sau ${resendCountdown}s" else "Gửi lại mã",
                icon = Icons.Filled.Refresh,
                onClick = {
                    resendCountdown = 56
                    code = ""
                    errorMessage = null
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // Uses the same branch test as submit(): it re-requests through
                            // activate when isActivate is true and licenseCode is set, and through
                            // forgotPassword otherwise.
                            if (isActivate && licenseCode != null) {
                                LicenseApiClient.activate(licenseCode, email)
                            } else {
                                LicenseApiClient.forgotPassword(email)
                            }
                        }
                    }
                },
                enabled = resendCountdown == 0
            )
        }
    }
}
