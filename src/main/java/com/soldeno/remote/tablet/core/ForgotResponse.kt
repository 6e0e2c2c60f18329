/*
 * Holds a request outcome: a success flag with optional message and status code.
 */
package com.soldeno.remote.tablet.core

data class ForgotResponse(
  val success: Boolean,
  val message: String?,
  val statusCode: Int?
)
