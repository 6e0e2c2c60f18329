package com.soldeno.remote.tablet.services.webrtc

import kotlinx.coroutines.Deferred

/**
 * A failed or cancelled connect job yields null instead of throwing.
 */
internal suspend fun awaitConnectedRoom(job: Deferred<WebRTCCameraService.ConnectedRoom?>): WebRTCCameraService.ConnectedRoom? =
    runCatching { job.await() }.getOrNull()
