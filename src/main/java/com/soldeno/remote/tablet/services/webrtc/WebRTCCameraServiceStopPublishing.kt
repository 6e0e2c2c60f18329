package com.soldeno.remote.tablet.services.webrtc

import android.util.Log

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun WebRTCCameraService.stopPublishingAndAwait(waitMs: Long) {

    withTimeoutOrNull(waitMs) {
        // Joining the publish job first lets an in-flight start finish before teardown; the join
        // and the lock wait both count against waitMs.
        publishJob?.join()

        publishMutex.withLock {
            if (isStopping) return@withTimeoutOrNull

            if (!hasActivePublishSession()) {

                cleanupOrphanedPublishResourcesLocked()
                return@withTimeoutOrNull
            }

            isStopping = true

            try {
                releaseAllPublishResourcesSuspend()
            } catch (e: Exception) {
                Log.e("WebRTCCameraService", " [WebRTC] Error stopping publish", e)
            } finally {
                isStopping = false
                isStarting = false
                isPublishing = false
            }
        }
    } ?: Log.w("WebRTCCameraService", " [WebRTC] stopPublishing timed out after ${waitMs}ms")
}
