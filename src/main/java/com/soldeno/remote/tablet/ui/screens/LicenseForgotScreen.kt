/*
 * Collects an email through an on-screen keypad and asks the license server to send a recovery
 * code to it. Key presses rebuild the email in remembered state and clear any error. submit()
 * completes, validates and normalizes the address, then runs the request on the IO dispatcher.
 * Success passes the normalized email to onForgotSuccess; failure sets errorMessage, which
 * CodeEntry shows as a status line.
 */
package com.soldeno.remote.tablet.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.soldeno.remote.tablet.core.LicenseApiClient
import com.soldeno.remote.tablet.ui.components.KeypadMode
import com.soldeno.remote.tablet.ui.components.Severity
import com.soldeno.remote.tablet.ui.components.CodeEntry
import com.soldeno.remote.tablet.ui.components.ScreenScaffold
import com.soldeno.remote.tablet.ui.components.SecondaryAction
import com.soldeno.remote.tablet.ui.components.StatusLine
import com.soldeno.remote.tablet.ui.components.formatEmailInput
import com.soldeno.remote.tablet.utils.EmailValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LicenseForgotScreen(
    onForgotSuccess: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val email = remember { mutableStateOf("") }
    // A null value means no error; it also drives CodeEntry's isError flag.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // The scope is tied to this composition, so leaving the screen cancels the pending request's
    // coroutine.
    val scope = rememberCoroutineScope()

    fun submit() {
        // The completed address is written back before validating, so the user sees exactly what
        // gets checked and sent.
        email.value = EmailValidator.autoCompleteGmailIfMissingDomain(email.value)
        if (!EmailValidator.isValid(email.value)) {
            errorMessage.value = "Email không đúng định dạng."
            return
        }
        // Only the normalized form goes to the server and to onForgotSuccess; the field keeps the
        // text as entered.
        val emailNormalized = EmailValidator.normalize(email.value)
        // Setting loading and clearing the old error before launching keeps stale messages off
        // screen during the request.
        isLoading.value = true
        errorMessage.value = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                LicenseApiClient.forgotPassword(emailNormalized)
            }
            // Loading is reset before branching, so both success and failure leave the entry
            // usable again.
            isLoading.value = false
            if (result.success) {
                onForgotSuccess(emailNormalized)
            } else {
                // Server errors (5xx) get a generic message; other failures show the server's message if any.
                errorMessage.value = if (result.statusCode in 500..599) {
                    "Gửi mã thất bại, vui lòng thử lại."
                } else {
                    result.message ?: "Gửi mã thất bại. Vui lòng thử lại."
                }
            }
        }
    }

    ScreenScaffold(modifier = modifier) {
        Text(
            text = "Nhập email của bạn để lấy lại mã license.",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        CodeEntry(
            value = email.value,
            placeholder = "Email",
            buttonText = "Lấy lại",
            buttonEnabled = email.value.isNotBlank(),
            loading = isLoading.value,
            isError = errorMessage.value != null,
            mode = KeypadMode.Email,
            onSubmit = { submit() },
            onKey = {
                email.value = formatEmailInput(email.value + it)
                errorMessage.value = null
            },
            onBackspace = {
                email.value = email.value.dropLast(1)
                errorMessage.value = null
            },
            content = {
                errorMessage.value?.let {
                    StatusLine(Severity.Error, it)
                }
            },
        )
        SecondaryAction(
            label = "Quay lại",
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            onClick = onBack,
        )
    }
}
