package io.livekit.android.room.datatrack

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile

/**
 * Sends every frame of [source] to this sink.
 *
 * This runs until the flow completes, this track becomes unpublished, or an error is encountered.
 * If the track becomes unpublished, the return is a success. If pushing a frame fails with an
 * error, it will return a failure.
 *
 * In the case where [onQueueFull] is [LocalDataTrack.FrameDropPolicy.FAIL] and a full queue is
 * encountered, this will result in a failure.
 */
suspend fun DataTrackFrameSink.sendFrames(source: Flow<DataTrackFrame>, onQueueFull: LocalDataTrack.FrameDropPolicy): Result<Unit> {
    var outcome: Result<Unit>? = null
    // The predicate runs before each frame, so once an outcome is set or the track is unpublished,
    // collection stops and the upstream flow is cancelled.
    source.takeWhile { isPublished && outcome == null }.collect { frame ->
        outcome = sendOne(frame, onQueueFull)
    }
    // A null outcome means the flow completed or the track was unpublished, both successes.
    return outcome ?: Result.success(Unit)
}

/**
 * Pushes a single frame. Returns null when sending should go on, or the final outcome otherwise.
 */
private fun DataTrackFrameSink.sendOne(
    frame: DataTrackFrame,
    onQueueFull: LocalDataTrack.FrameDropPolicy,
): Result<Unit>? {
    if (!isPublished) {
        return Result.success(Unit)
    }

    val outcome = tryPush(frame)
    // A successful push gives null, so the loop keeps going.
    val e = outcome.exceptionOrNull() ?: return null
    return when (e) {
        is DataTrackPushFrameException.TrackUnpublished -> Result.success(Unit)
        is DataTrackPushFrameException.QueueFull -> {
            // Under any other policy the frame is dropped and sending goes on.
            if (onQueueFull == LocalDataTrack.FrameDropPolicy.FAIL) {
                Result.failure(e)
            } else {
                null
            }
        }
        is DataTrackPushFrameException -> Result.failure(e)
        else -> Result.failure(DataTrackPushFrameException.Internal(e.message.orEmpty(), e))
    }
}
