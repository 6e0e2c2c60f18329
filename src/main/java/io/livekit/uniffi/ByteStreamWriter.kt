/*
 * Wraps a native byte stream writer, reached through a Long handle, and manages that handle's
 * lifetime with a call counter. The counter starts at 1 for the object itself, and each call adds
 * 1 while it runs. Whichever decrement reaches zero, whether from destroy or from the last running
 * call, runs the cleaner, which frees the native object. Every method passes a freshly cloned
 * handle to its native function. The suspend methods hand the returned future to
 * uniffiRustCallAsync, together with poll, complete and free functions, a lift and an error
 * handler.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_common.FfiConverterByteArray

@Suppress("UNUSED_PARAMETER")
public open class ByteStreamWriter: Disposable, AutoCloseable, ByteStreamWriterInterface
{

    // Native handle for the writer, or 0L for an object built with NoHandle.
    val handle: Long
    // Null for NoHandle objects; otherwise it is registered with UniffiLib.CLEANER, so the native
    // object is also freed if the wrapper becomes unreachable without being destroyed.
    val cleanable: UniffiCleaner.Cleanable?
    private val wasDestroyed = AtomicBoolean(false)
    // Example: after creation the count is 1; while a call runs it is 2; destroy then drops it to
    // 1, and the call's finally block drops it to 0 and cleans.
    private val callCounter = AtomicLong(1)

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, not this wrapper, so registering it does not
        // keep the wrapper reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If a call is still running, the count stays above zero here, and that call's
                // finally block does the cleaning instead.
                cleanable?.clean()
            }
        }
    }

    // Repeated or concurrent close calls are harmless, because destroy acts only on its first
    // call.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned handle, holding one count for the duration so the native object
    // cannot be freed under the call.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has run and no call holds a count, so the native object is gone
            // or being freed.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Incrementing past Long.MAX_VALUE would wrap to a negative count, so it is refused.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // For the suspend methods, block returns as soon as the native method returns its
            // future, so the count is released before that future completes.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        // NoHandle objects have no native object to clone.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle, status)
        }
    }

    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A handle of 0L means there is nothing native to free.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle, status)
            }
        }
    }

    
    // Completes with Unit, and failures are raised through DataStreamException.ErrorHandler.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `closeStream`()
        
        = 
        uniffiRustCallAsync(
        callWithHandle { uniffiClonedHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close(
                    uniffiClonedHandle
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )
    
    
    // The reason string is lowered to its FFI form before the native close-with-reason call.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `closeWithReason`(`reason`: kotlin.String)
        
        = 
        uniffiRustCallAsync(
        callWithHandle { uniffiClonedHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close_with_reason(
                    uniffiClonedHandle,
            FfiConverterString.lower(`reason`),
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )
    
    
    // The native result comes back as an i8 future and is lifted to Boolean;
    // UniffiNullRustCallStatusErrorHandler means no typed error is expected.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `isOpen`(): kotlin.Boolean
        
        = 
        uniffiRustCallAsync(
        callWithHandle { uniffiClonedHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_is_open(
                    uniffiClonedHandle
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )
    
    
    // The bytes are lowered with FfiConverterByteArray; write errors are raised as
    // DataStreamException.
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun `write`(`data`: kotlin.ByteArray)
        
        = 
        uniffiRustCallAsync(
        callWithHandle { uniffiClonedHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_write(
                    uniffiClonedHandle,
            FfiConverterByteArray.lower(`data`),
                )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )
    
    

    
    // A synchronous call: uniffiRustCall checks the status, and the returned buffer is lifted into
    // a ByteStreamInfo.
    override fun `info`(): ByteStreamInfo =
        callWithHandle {
    FfiConverterTypeByteStreamInfo.lift(
        uniffiRustCall() { _status ->
    UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_info(
        it,  _status)
}
    )
}
    
    





    // Empty: this class has no static factories or constants.
    @Suppress("UNUSED_PARAMETER")
    companion object {
        
    }



}
