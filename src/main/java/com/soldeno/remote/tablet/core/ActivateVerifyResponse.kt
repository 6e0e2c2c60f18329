/*
 * Holds an activation-verify outcome: a success flag and optional token, message and status code.
 */
package com.soldeno.remote.tablet.core

data class ActivateVerifyResponse(
  val success: Boolean,
  val token: String?,
  val message: String?,
  val statusCode: Int?
)
