/*
 * Accepts only regular files, not directories, whose name starts with the download prefix and ends
 * in .apk.
 */
package com.soldeno.remote.tablet

import java.io.File
import java.io.FileFilter

/** Matches the APKs [ApkDownloadTask] writes: `soldeno_remote_car_<timestamp>.apk`. */
internal class ApkFileFilter : FileFilter {
    override fun accept(file: File): Boolean =
        file.isFile && file.name.startsWith("soldeno_remote_car_") && file.name.endsWith(".apk")
}
