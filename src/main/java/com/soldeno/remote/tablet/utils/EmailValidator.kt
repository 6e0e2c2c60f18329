package com.soldeno.remote.tablet.utils

import android.util.Patterns

/** Pure validation + normalization for the login email. */
object EmailValidator {

    fun isValid(email: String): Boolean {
        val e = email.trim()
        return e.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(e).matches()
    }

    fun normalize(email: String): String = email.trim().lowercase()

    // Local-part chars that may be auto-completed into a Gmail address.
    // '@' and spaces are not allowed.
    private val LOCAL_PART_REGEX = Regex("^[A-Za-z0-9._%+\\-]+$")
    private const val DEFAULT_DOMAIN = "gmail.com"

    /**
     * If [raw] looks like a bare Gmail username (has no '@', only login-safe
     * chars), returns it with "@gmail.com" appended. Otherwise returns the
     * trimmed input unchanged.
     */
    fun autoCompleteGmailIfMissingDomain(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.contains('@')) return trimmed
        if (!LOCAL_PART_REGEX.matches(trimmed)) return trimmed
        return "$trimmed@$DEFAULT_DOMAIN"
    }
}
