/*
 * Holds a verification outcome whose status code, unlike the other responses, is never null.
 */
package com.soldeno.remote.tablet.core

data class VerifyResponse(
  val success: Boolean,
  val licenseId: String?,
  val userId: String?,
  val message: String?,
  val statusCode: Int
)
