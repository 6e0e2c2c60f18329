/*
 * Wraps a native stream-sending object, reached through a Long handle, and exposes suspend methods
 * that send bytes, a file, text, or open byte/text stream writers. Every method call goes through
 * callWithHandle, which raises a shared call counter, clones the handle for that call, and frees
 * the native object only when the counter falls to zero. The counter starts at 1 for the owner,
 * and destroy or close gives that reference back once. Async methods start a native future with
 * the cloned handle, then hand poll, complete, free, lift and error functions to
 * uniffiRustCallAsync.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_common.FfiConverterByteArray

open class OutgoingDataStreamManager : Disposable, AutoCloseable, OutgoingDataStreamManagerInterface {

    /**
     * Makes destroy take effect at most once, so the owner's reference in callCounter is given
     * back exactly one time even if destroy and close are both called.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owning reference and gains one per in-flight call; whichever decrement
     * reaches 0 runs the cleaner, so the native free happens once.
     */
    private val callCounter = AtomicLong(1)
    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    constructor(
        delegate: OutgoingDataStreamManagerDelegate,
        registry: RemoteParticipantRegistryDelegate,
    ) : this(
        UniffiWithHandle,
        uniffiRustCall { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(
                FfiConverterTypeOutgoingDataStreamManagerDelegate.lower(delegate),
                FfiConverterTypeRemoteParticipantRegistryDelegate.lower(registry),
                status,
            )
        },
    )

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner also frees the handle if the object becomes unreachable without destroy,
        // since UniffiCleanAction holds only the Long.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Builds an object with handle 0 and no cleaner; uniffiCloneHandle then throws, and
     * UniffiCleanAction skips freeing.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    /**
     * Each call gets its own cloned handle from the native side rather than this.handle.
     */
    @Suppress("ktlint:standard:indent")
    fun uniffiCloneHandle(): Long =
        if (handle == 0L) throw InternalException("uniffiCloneHandle() called on NoHandle object") else uniffiRustCall { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle, status)
        }

    /**
     * Example: with no calls running the counter goes 1 to 0 and cleans now; with one call running
     * it goes 2 to 1, and that call's final decrement does the cleanup.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Synchronized only serialises close callers; destroy itself relies on the atomic
     * compare-and-set.
     */
    @Synchronized
    override fun close() {
        destroy()
    }

    /**
     * Throws IllegalStateException without running block if the object is destroyed or the counter
     * is at Long.MAX_VALUE.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Read once so the checks and the compare-and-set below test the same value; a lost
            // race loops and rereads.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The counter stays raised while the clone and block run, so a concurrent destroy
            // cannot free the handle mid-call.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Nested class so the cleanup action holds only the handle, not `this`.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A NoHandle object has handle 0.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle, status)
            }
        }
    }

    /**
     * callWithHandle returns as soon as the native call hands back a future, so the counter drops
     * before the future is polled; the cloned handle passed in travels with the future.
     */
    @Throws(DataStreamException::class)
    override suspend fun sendBytes(data: ByteArray, options: StreamByteOptions) : ByteStreamInfo {
        // The result arrives as a RustBuffer, hence the rust_buffer poll, complete and free
        // functions; failures are turned into DataStreamException by its ErrorHandler.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(
                    it,
                    FfiConverterByteArray.lower(data), FfiConverterTypeStreamByteOptions.lower(options),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    /**
     * Same flow as sendBytes, but the path string is lowered instead of a byte array.
     */
    @Throws(DataStreamException::class)
    override suspend fun sendFile(path: String, options: StreamByteOptions) : ByteStreamInfo {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(
                    it,
                    FfiConverterString.lower(path), FfiConverterTypeStreamByteOptions.lower(options),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    /**
     * Same RustBuffer flow, lifted into TextStreamInfo instead of ByteStreamInfo.
     */
    @Throws(DataStreamException::class)
    override suspend fun sendText(text: String, options: StreamTextOptions) : TextStreamInfo {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(
                    it,
                    FfiConverterString.lower(text), FfiConverterTypeStreamTextOptions.lower(options),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeTextStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    /**
     * The future yields a u64 rather than a buffer, so the u64 poll, complete and free variants
     * are used and the value is lifted into a ByteStreamWriter object.
     */
    @Throws(DataStreamException::class)
    override suspend fun streamBytes(options: StreamByteOptions) : ByteStreamWriter {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(
                    it,
                    FfiConverterTypeStreamByteOptions.lower(options),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeByteStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    /**
     * Mirrors streamBytes with text options, lifting the u64 result into a TextStreamWriter.
     */
    @Throws(DataStreamException::class)
    override suspend fun streamText(options: StreamTextOptions) : TextStreamWriter {
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(
                    it,
                    FfiConverterTypeStreamTextOptions.lower(options),
                )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeTextStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    companion object
}
