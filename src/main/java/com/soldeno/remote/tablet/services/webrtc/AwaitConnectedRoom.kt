package com.soldeno.remote.tablet.services.webrtc

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * A failed or cancelled connect job yields null instead of throwing; a cancelled caller still
 * gets its cancellation.
 */
internal suspend fun awaitConnectedRoom(job: Deferred<WebRTCCameraService.ConnectedRoom?>): WebRTCCameraService.ConnectedRoom? =
    runCatching { job.await() }.also { coroutineContext.ensureActive() }.getOrNull()
