package com.soldeno.remote.tablet

import android.content.Context

/** Asks the update server whether a build newer than the installed one exists. */
internal class UpdateChecker(private val context: Context) {
    /** The newer build, or null when the installed one is current. Blocking: call it on IO. */
    fun check(): UpdateInfo? =
        TODO("self-update job: the update server's address and version descriptor are not in the tree")
}
