/*
 * Keeps pairing state (flag, device id, tablet id, pairing time) and a random tablet key in one
 * private SharedPreferences file, which each call opens again. getOrCreateTabletKey returns the
 * stored key or generates and saves a new one. savePairingInfo writes all pairing fields in one
 * synchronous commit, and clearPairingInfo resets the flag and removes the other pairing fields
 * asynchronously, leaving the tablet key in place. The getters read back what those writes stored
 * and give false or null when nothing is saved.
 */
package com.soldeno.remote.tablet.core

import android.content.Context
import android.util.Log
import java.security.SecureRandom
import java.util.Date

/**
 * Stores pairing state and the tablet key in the private "soldeno_prefs" preferences file.
 */
object PairingHelper {
  private const val TAG = "PairingHelper"
  private const val PREF_NAME = "soldeno_prefs"
  private const val KEY_IS_PAIRED = "isPaired"
  private const val KEY_DEVICE_ID = "deviceId"
  private const val KEY_TABLET_ID = "tabletId"
  private const val KEY_TABLET_KEY = "tabletKey"
  private const val KEY_PAIRED_AT = "pairedAt"

  /**
   * Synchronized so that two threads which both find no key cannot each generate and store a
   * different one.
   */
  @Synchronized
  fun getOrCreateTabletKey(context: Context): String {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val existing = prefs.getString(KEY_TABLET_KEY, null)
    // A stored value of any length other than 64 counts as missing and is replaced by a new key.
    if (!existing.isNullOrEmpty() && existing.length == 64) {
      return existing
    }
    // Generate 32 random bytes -> 64 hex chars
    val bytes = ByteArray(32)
    val rnd = SecureRandom()
    rnd.nextBytes(bytes)
    // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so 32 bytes give exactly
    // the 64 characters the check above requires.
    val hex = bytes.joinToString(separator = "") { b -> "%02x".format(b) }
    // use commit() to ensure synchronous write
    prefs.edit().putString(KEY_TABLET_KEY, hex).commit()
    return hex
  }

  fun isPaired(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    return prefs.getBoolean(KEY_IS_PAIRED, false)
  }

  fun getPairedDeviceId(context: Context): String? {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    return prefs.getString(KEY_DEVICE_ID, null)
  }

  fun getTabletId(context: Context): String? {
    val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    return prefs.getString(KEY_TABLET_ID, null)
  }

  fun savePairingInfo(context: Context, deviceId: String, tabletId: String): Boolean {
    return try {
      val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
      // SYNC write - không delay!
      val ok = prefs.edit()
          .putBoolean(KEY_IS_PAIRED, true)
          .putString(KEY_DEVICE_ID, deviceId)
          .putString(KEY_TABLET_ID, tabletId)
          .putString(KEY_PAIRED_AT, Date().toString())
          .commit() // sync write
      // commit() returns false when the disk write fails; that false is passed back to the caller.
      if (!ok) {
        Log.e(TAG, "\ufe0f savePairingInfo commit() returned false")
      }
      ok
    } catch (e: Exception) {
      Log.e(TAG, " Error saving pairing info", e)
      false
    }
  }

  /**
   * Uses apply(), so the change is visible in memory at once but written to disk later, and no
   * success result is returned.
   */
  fun clearPairingInfo(context: Context) {
    try {
      val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
      prefs.edit()
          .putBoolean(KEY_IS_PAIRED, false)
          .remove(KEY_DEVICE_ID)
          .remove(KEY_TABLET_ID)
          .remove(KEY_PAIRED_AT)
          .apply()
    } catch (e: Exception) {
      Log.e(TAG, " Error clearing pairing info", e)
    }
  }
}
