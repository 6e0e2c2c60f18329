/*
 * Wraps a native text stream writer handle so Kotlin code can write text, read its info and open
 * state, and close the stream through Rust calls. A call counter starts at 1 for the owner. Each
 * method enters through callWithHandle, which raises the counter, passes a freshly cloned handle
 * to the native call, then lowers the counter again. destroy or close removes the owner's count,
 * and whichever decrement reaches zero runs the cleaner, which frees the native handle. The
 * suspend methods hand the native future to uniffiRustCallAsync together with its poll, complete
 * and free functions and a lift step.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class TextStreamWriter : Disposable, AutoCloseable, TextStreamWriterInterface {

    /**
     * Registers the clean action with the shared cleaner, so that calling clean() on the stored
     * cleanable frees this handle.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable =
            UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * A count of 1 is the owner's reference, each in-flight call adds one, and 0 means the handle
     * is already freed.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * If a call is in flight, the owner's decrement here does not reach zero. For example, a count
     * of 2 drops to 1, and that call's finally block then drops it to 0 and does the cleaning.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement corresponds to the initial call counter value set at the
            // start.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets use-blocks and other AutoCloseable callers release the handle through the same single
     * destroy path.
     */
    @kotlin.Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A count of 0 means cleaning already happened, so the handle must not be used;
            // Long.MAX_VALUE is rejected so that c + 1 cannot wrap to a negative count.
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
            // The block receives a clone of the handle rather than the stored one, while the
            // raised count keeps the stored handle from being freed during the clone.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement matches the increment above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Frees the native handle; holds only the handle, not the writer itself.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // The action holds only the handle, not the writer, so running it does not depend on
            // the writer still being reachable.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_textstreamwriter(handle, status)
            }
        }
    }

    companion object

    /**
     * Runs synchronously; the native call returns a buffer that the converter lifts into a
     * TextStreamInfo.
     */
    override fun info(): TextStreamInfo =
        FfiConverterTypeTextStreamInfo.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_info(
                        it,
                        _status
                    )
                }
            }
        )

    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE") override suspend fun closeStream() {
        // callWithHandle only covers starting the native future: the count is lowered as soon as
        // the future value is returned, before it is polled or awaited.
        return uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_close(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future)
            },
            // lift function
            { Unit },

            // Error FFI converter
            DataStreamException.ErrorHandler,

            )
    }

    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE") override suspend fun closeWithReason(reason: kotlin.String) {
        // The reason is lowered to its FFI string form before the call, and failures surface as
        // DataStreamException through its error handler.
        return uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_close_with_reason(
                    handle,
                    FfiConverterString.lower(reason),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future)
            },
            // lift function
            { Unit },

            // Error FFI converter
            DataStreamException.ErrorHandler,

            )
    }

    /**
     * The native result is an i8 that is lifted to a Boolean; the null error handler means no
     * DataStreamException is mapped here.
     */
    override suspend fun isOpen(): kotlin.Boolean {
        return uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_is_open(
                    handle,
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_i8(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_i8(future, continuation)
            },
            { future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_i8(future)
            },
            { FfiConverterBoolean.lift(it) },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }

    @Throws(DataStreamException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE") override suspend fun write(text: kotlin.String) {
        // Each call lowers the text and starts a separate native future that completes with no
        // value.
        return uniffiRustCallAsync(
            callWithHandle { handle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamwriter_write(
                    handle,
                    FfiConverterString.lower(text),
                )
            },
            { future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation)
            },
            { future, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation)
            },
            { future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future)
            },
            // lift function
            { Unit },

            // Error FFI converter
            DataStreamException.ErrorHandler,

            )
    }

    fun uniffiCloneHandle(): Long {
        // Handle 0 only comes from the NoHandle constructor, which has nothing to clone.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Every call asks the native side for a new handle, which is then handed to exactly one
        // method call.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_textstreamwriter(handle, status)
        }
    }
}
