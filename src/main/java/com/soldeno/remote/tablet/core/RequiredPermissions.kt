/*
 * Builds the list of runtime permissions to request on the running Android version and filters it
 * down to those not yet granted. allGranted additionally requires the draw-over-other-apps
 * setting, which is checked separately from the runtime list. labels maps permission names to
 * short Vietnamese display labels.
 */
package com.soldeno.remote.tablet.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object RequiredPermissions {
  fun runtime(): List<String> = buildList {
    // Read storage is listed only up to API 32 and write storage only up to API 29, while
    // notifications are listed only from API 33.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
      add(Manifest.permission.READ_EXTERNAL_STORAGE)
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
        add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      add(Manifest.permission.POST_NOTIFICATIONS)
    }
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    add(Manifest.permission.CAMERA)
  }

  fun missingRuntime(context: Context): List<String> =
      runtime().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }

  fun overlayGranted(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun allGranted(context: Context): Boolean =
      missingRuntime(context).isEmpty() && overlayGranted(context)

  /**
   * Both location permissions share one label, so the result can hold the same text twice; any
   * unmatched entry, such as the storage permissions, gets the storage label.
   */
  fun labels(permissions: List<String>): List<String> = permissions.map { p ->
    when (p) {
      Manifest.permission.POST_NOTIFICATIONS -> "Thông báo"
      Manifest.permission.ACCESS_FINE_LOCATION -> "Vị trí"
      Manifest.permission.ACCESS_COARSE_LOCATION -> "Vị trí"
      Manifest.permission.CAMERA -> "Máy ảnh"
      else -> "Bộ nhớ"
    }
  }
}
