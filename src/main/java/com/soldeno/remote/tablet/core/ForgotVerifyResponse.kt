/*
 * Holds a verify outcome with its license list, where status code and activation token default to
 * null.
 */
package com.soldeno.remote.tablet.core

data class ForgotVerifyResponse(
  val success: Boolean,
  val licenses: List<LicenseItem>,
  val message: String?,
  val statusCode: Int? = null,
  val activateToken: String? = null
)
