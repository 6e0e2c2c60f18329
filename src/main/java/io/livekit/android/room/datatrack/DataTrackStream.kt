package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

/**
 * Stream of data frames received over a data track subscription.
 *
 * When implementing [AutoCloseable], [close] must be called when unsubscribing from the track.
 * */
class DataTrackStream(private val impl: DataTrackStreamInterface, dispatcher: CoroutineDispatcher = Dispatchers.Default) : AutoCloseable {
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())
    private val closed = MutableStateFlow(false)

    sealed interface DrainItem {
        object Started : DrainItem
        class Frame(val frame: DataTrackFrame) : DrainItem
        object Ended : DrainItem
    }

    /**
     * The drain runs only while something collects. A late collector first receives the last item
     * again from the replay cache, at index 0.
     */
    private val drainItems: SharedFlow<DrainItem> = flow {
        // Marker for start of stream
        emit(DrainItem.Started)

        var nextFrame = next()
        while (nextFrame != null) {
            emit(DrainItem.Frame(nextFrame))
            nextFrame = next()
        }

        // Marker for end of stream
        emit(DrainItem.Ended)
    }
        .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    /** Stream of data frames received over the subscribed data track. */
    val flow: Flow<DataTrackFrame> = merge(
        drainItems.withIndex()
            .transform {
                val (index, item) = it
                when (item) {
                    // Emitting Started first means a first collector's real frames always arrive
                    // at index 1 or later, so none is mistaken for a replay.
                    DrainItem.Started -> {
                        // Nothing to emit for the start marker
                    }

                    // A frame at index 0 is a replay of an earlier item.
                    is DrainItem.Frame -> if (index > 0) emit(item.frame)
                    // Null is the end signal: takeWhile stops at it and filterNotNull never passes
                    // it on.
                    DrainItem.Ended -> emit(null)
                }
            },
        // Ends the flow once the stream is closed.
        closed.filter { it }.map { null },
    ).takeWhile { it != null }.filterNotNull()

    override fun close() {
        // A SharedFlow never completes, so collectors end through this flag. It must be set before
        // the scope is cancelled.
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }

    /**
     * Waits for and returns the next incoming frame, or null when the stream has ended.
     */
    suspend fun next(): DataTrackFrame? =
        impl.next()?.let { DataTrackFrame(it) }
}
