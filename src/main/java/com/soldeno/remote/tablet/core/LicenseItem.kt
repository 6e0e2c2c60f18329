/*
 * One license entry: its code, optional expiry and status text, and a usable flag.
 */
package com.soldeno.remote.tablet.core

data class LicenseItem(
  val licenseCode: String,
  val expiresAt: String?,
  val status: String?,
  val usable: Boolean
)
