/*
 * Binds the livekit_datatrack native library to Kotlin through JNA direct mapping and declares the
 * raw entry points the package calls. The first access to UniffiLib runs its init block once. That
 * block registers the external functions against the library, hands the decryption and encryption
 * callback tables to native code, and runs the shared initialization check from livekit_common.
 * Most calls take a UniffiRustCallStatus that native code fills in and the caller inspects
 * afterwards. Async results use a poll, cancel, free and complete group for each return type.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Native
import uniffi.livekit_common.uniffiEnsureInitialized

/**
 * Kotlin initializes an object on first access, so no external function here can be reached before
 * init has registered them.
 */
internal object UniffiLib {
        /**
         * The cleaner is built lazily on first read, apart from init, and by lazy's default
         * synchronized mode yields one instance even when first reads race.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    init {
        // Register the callback interface vtables and ensure that uniffi can be initialized
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "livekit_datatrack"))
        // Both registrations receive this object while its init is still running, after
        // Native.register has bound the functions.
        uniffiCallbackInterfaceDecryptionProvider.register(lib= this)
        uniffiCallbackInterfaceEncryptionProvider.register(lib= this)
        
        // Runs last, so the common initialization check sees this component's callback tables
        // already in place.
        uniffiEnsureInitialized()
            }
    

    /**
     * Clone and free work on opaque Long handles for decryption providers, and failures come back
     * through uniffi_out_err rather than as exceptions.
     */
    external fun uniffi_livekit_datatrack_fn_clone_decryptionprovider(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun uniffi_livekit_datatrack_fn_free_decryptionprovider(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Takes the object pointer plus the payload and sender identity as serialized RustBuffers, and
     * returns the result serialized in a buffer.
     */
    external fun uniffi_livekit_datatrack_fn_method_decryptionprovider_decrypt(`ptr`: Long,
        `payload`: RustBuffer.ByValue,
        `senderIdentity`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): uniffi.livekit_common.RustBuffer.ByValue

    /**
     * Passes native code the table of Kotlin callbacks; JNA frees a callback's native stub once
     * the Kotlin callback object is garbage collected, so the table must stay reachable.
     */
    external fun uniffi_livekit_datatrack_fn_init_callback_vtable_decryptionprovider(`vtable`: UniffiVTableCallbackInterfaceDecryptionProvider,
    ): Unit

    /**
     * This is the encryption counterpart of the decryption clone and free pair, with the same
     * handle and status conventions.
     */
    external fun uniffi_livekit_datatrack_fn_clone_encryptionprovider(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun uniffi_livekit_datatrack_fn_free_encryptionprovider(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Unlike decrypt, this takes only the object pointer and the payload, with no sender identity.
     */
    external fun uniffi_livekit_datatrack_fn_method_encryptionprovider_encrypt(`ptr`: Long,
        `payload`: uniffi.livekit_common.RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    external fun uniffi_livekit_datatrack_fn_init_callback_vtable_encryptionprovider(`vtable`: UniffiVTableCallbackInterfaceEncryptionProvider,
    ): Unit

    /**
     * Asks native code for a new buffer of size bytes, passed as a 64-bit Long.
     */
    external fun ffi_livekit_datatrack_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Builds a native RustBuffer from a ForeignBytes descriptor of JVM-side bytes.
     */
    external fun ffi_livekit_datatrack_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Releases a buffer through native code, which is how buffers received from the native side
     * are given back.
     */
    external fun ffi_livekit_datatrack_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Returns a RustBuffer.ByValue rather than changing buf in place, so callers continue with the
     * returned value.
     */
    external fun ffi_livekit_datatrack_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * UniFFI's future protocol: poll registers callback with callbackData to be told when progress
     * is possible, complete reads the result once ready, free releases the handle, and cancel
     * stops it early.
     */
    external fun ffi_livekit_datatrack_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_u8(`handle`: Long,
    ): Unit

    /**
     * An unsigned 8-bit result comes back as the native byte; lifting it to UByte reads 255 as 255.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    /**
     * Signed and unsigned 8-bit results share the JVM Byte type, and only the lifting step
     * differs.
     */
    external fun ffi_livekit_datatrack_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_i8(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    external fun ffi_livekit_datatrack_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_u16(`handle`: Long,
    ): Unit

    /**
     * Unsigned 16-bit results travel as Short, so 65535 arrives as -1, and toUShort reads it back
     * as 65535.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    external fun ffi_livekit_datatrack_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_i16(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    external fun ffi_livekit_datatrack_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_u32(`handle`: Long,
    ): Unit

    /**
     * Unsigned 32-bit results travel as Int, so 4294967295 arrives as -1, and toUInt restores it.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    external fun ffi_livekit_datatrack_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_i32(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    external fun ffi_livekit_datatrack_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_u64(`handle`: Long,
    ): Unit

    /**
     * Unsigned 64-bit results share Long with i64, so values above Long.MAX_VALUE arrive negative
     * until lifted with toULong.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun ffi_livekit_datatrack_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_i64(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun ffi_livekit_datatrack_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_f32(`handle`: Long,
    ): Unit

    /**
     * Floating-point futures return the native float and double directly, with no conversion.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Float

    external fun ffi_livekit_datatrack_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_f64(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Double

    /**
     * Futures with compound results deliver them serialized in a RustBuffer.
     */
    external fun ffi_livekit_datatrack_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    external fun ffi_livekit_datatrack_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_cancel_void(`handle`: Long,
    ): Unit

    external fun ffi_livekit_datatrack_rust_future_free_void(`handle`: Long,
    ): Unit

    /**
     * This still takes a call status, because a future with no value can still end in an error or
     * a panic.
     */
    external fun ffi_livekit_datatrack_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    
}
