package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a Rust-owned reader handle. A call in progress keeps the handle alive, and the handle is
 * freed once after destroy() or garbage collection.
 */
open class ByteStreamReader : Disposable, AutoCloseable, ByteStreamReaderInterface {
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, which destroy() drops. It reaches 0 only after
     * destroy() with no calls in progress, and the handle is freed then.
     */
    private val callCounter = AtomicLong(1)

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Frees the handle if this object becomes unreachable without destroy() or close().
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object.
     * @param noHandle Placeholder value so we can have a constructor separate from the main one.
     */
    constructor(noHandle: NoHandle) {
        // Handle 0 marks a fake. No cleaner is registered, and any method call throws from
        // uniffiCloneHandle().
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Returns one chunk lifted as optional bytes. A null result is passed to the caller unchanged.
     */
    override suspend fun next(): ByteArray? {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamreader_next(uniffiHandle)
            }, {
                    future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
            }, {
                    future, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation)
            }, {
                future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future)
            }, {
                FfiConverterOptionalTypeBytes.lift(it)
            }, DataStreamException.ErrorHandler)
    }

    override suspend fun readAll(): ByteArray {
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamreader_read_all(uniffiHandle)
            }, {
                    future, callback, continuation ->
                UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation)
            }, {
                    future, continuation ->
                // Rewrap the result as the livekit_common buffer type expected by its converter.
                UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation).let {
                    uniffi.livekit_common.RustBuffer.create(it.capacity.toULong(), it.len.toULong(), it.data)
                }
            }, {
                future ->
                UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future)
            }, {
                uniffi.livekit_common.FfiConverterByteArray.lift(it)
            }, DataStreamException.ErrorHandler)
    }

    /**
     * @suppress
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refusing here stops the counter from wrapping to a negative value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Passes a cloned handle, so the Rust side never receives the owned handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use synchronized here to guard against multiple calls to destroy().
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * The compare-and-set drops the initial count only once, even when called repeatedly.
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

    
    override fun info(): `ByteStreamInfo`  {
            return FfiConverterTypeByteStreamInfo.lift(
                callWithHandle {
                    // Here `it` is the cloned handle and `it2` is the call status.
                    uniffiRustCall() { it2 ->
                    UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamreader_info(it, it2)
                    }
                }
            )
    }


    

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // Handle 0 only comes from the fake constructor.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamreader(handle, status)
        }
    }

    /**
     * Keeps only the raw handle. If it referenced the reader, the cleaner could never collect it.
     */
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamreader(handle, status)
            }
        }
    }

    
    companion object
}
