/*
 * Binds the livekit_net native library to Kotlin through JNA direct mapping, with each external
 * function here being a native entry point. Synchronous calls report failure through a
 * UniffiRustCallStatus argument that native code fills in. Asynchronous calls return a Long future
 * handle that is driven through the rust_future poll, complete, free and cancel functions matching
 * the result type. Strings, lists and other composite values travel as RustBuffer.ByValue, which
 * the rustbuffer functions allocate, grow and free.
 */
package uniffi.livekit_net

import com.sun.jna.Native

/**
 * Kotlin runs the init block on the first access to any member, so the native library loads
 * lazily, the first time a binding touches this object.
 */
internal object UniffiLib {

    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    init {
        // JNA binds every external fun in this class to the library symbol of the same name; if
        // the library cannot be loaded the initializer throws, and every later access to the
        // object fails too.
        Native.register(UniffiLib::class.java, findLibraryName("livekit_net"))
        // Runs only after Native.register, so every external function here, including the
        // init_callback_vtable ones, is already bound when these registrations receive this
        // object.
        uniffiCallbackInterfaceHttpClient.register(this)
        uniffiCallbackInterfaceWsClient.register(this)
        uniffiCallbackInterfaceWsConnection.register(this)
    }

    /**
     * The Rust boolean comes back as a Byte, and native errors are written into uniffi_out_err
     * instead of being thrown, so the caller must inspect that status after the call returns.
     */
    external fun uniffi_livekit_net_fn_func_has_http_client(
        uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    external fun uniffi_livekit_net_fn_func_has_ws_client(
        uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    /**
     * There is no status argument, so this call is asynchronous: the returned Long is a future
     * handle that the caller drives with the rust_future functions whose suffix matches the result
     * type, and errors surface at the complete call.
     */
    external fun uniffi_livekit_net_fn_func_self_test_http_get(
        `url`: RustBuffer.ByValue,
    ): Long

    external fun uniffi_livekit_net_fn_func_self_test_ws_echo(
        `url`: RustBuffer.ByValue,
        `payload`: RustBuffer.ByValue,
    ): Long

    /**
     * The function returns nothing, so the out status is the only sign that setting the client
     * failed; c is a Long handle rather than a Kotlin object reference.
     */
    external fun uniffi_livekit_net_fn_func_set_http_client(
        `c`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    external fun uniffi_livekit_net_fn_func_set_ws_client(
        `c`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Turns an existing handle into a second Long handle; the clone and free pairs here exist for
     * each of the three object types and take the same handle type.
     */
    external fun uniffi_livekit_net_fn_clone_httpclient(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun uniffi_livekit_net_fn_free_httpclient(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * The vtable is a plain Structure, not UniffiByValue, so JNA passes a pointer to its native
     * memory. Rust keeps calling through those function pointers, so the struct and its callback
     * objects must stay reachable for as long as the library may use them.
     */
    external fun uniffi_livekit_net_fn_init_callback_vtable_httpclient(
        `vtable`: UniffiVTableCallbackInterfaceHttpClient,
    ): Unit

    /**
     * ptr identifies the HttpClient instance, and method, url, headers and body all cross as
     * RustBuffers; like the self-test functions, it returns a future handle instead of a result.
     */
    external fun uniffi_livekit_net_fn_method_httpclient_request(
        `ptr`: Long,
        `method`: RustBuffer.ByValue,
        `url`: RustBuffer.ByValue,
        `headers`: RustBuffer.ByValue,
        `body`: RustBuffer.ByValue,
    ): Long

    external fun uniffi_livekit_net_fn_clone_wsclient(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun uniffi_livekit_net_fn_free_wsclient(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    external fun uniffi_livekit_net_fn_init_callback_vtable_wsclient(
        `vtable`: UniffiVTableCallbackInterfaceWsClient,
    ): Unit

    /**
     * timeoutMs crosses as a primitive Long while url and headers are RustBuffers; the returned
     * Long is a future handle, as with request.
     */
    external fun uniffi_livekit_net_fn_method_wsclient_connect(
        `ptr`: Long,
        `url`: RustBuffer.ByValue,
        `headers`: RustBuffer.ByValue,
        `timeoutMs`: Long,
    ): Long

    external fun uniffi_livekit_net_fn_clone_wsconnection(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun uniffi_livekit_net_fn_free_wsconnection(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    external fun uniffi_livekit_net_fn_init_callback_vtable_wsconnection(
        `vtable`: UniffiVTableCallbackInterfaceWsConnection,
    ): Unit

    external fun uniffi_livekit_net_fn_method_wsconnection_send(
        `ptr`: Long,
        `frame`: RustBuffer.ByValue,
    ): Long

    /**
     * recv takes only the connection handle, so any received frame can only come back through the
     * future's result.
     */
    external fun uniffi_livekit_net_fn_method_wsconnection_recv(
        `ptr`: Long,
    ): Long

    external fun uniffi_livekit_net_fn_method_wsconnection_close(
        `ptr`: Long,
    ): Long

    /**
     * Allocates size bytes on the Rust side; the returned buffer belongs to the caller until it is
     * freed with ffi_livekit_net_rustbuffer_free or handed back to Rust.
     */
    external fun ffi_livekit_net_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    external fun ffi_livekit_net_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    external fun ffi_livekit_net_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * buf is passed by value, so native code cannot update the caller's copy; any change to
     * capacity or data pointer is visible only in the returned buffer, which the caller keeps in
     * place of buf.
     */
    external fun ffi_livekit_net_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * poll hands Rust the callback with callbackData; Rust invokes it when the future can make
     * progress. The caller then polls again, or once the future is ready calls complete to read
     * the result and status, and finally calls free to release the handle.
     */
    external fun ffi_livekit_net_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_u8(
        `handle`: Long,
    ): Unit

    /**
     * Unsigned and signed variants share JVM types, so a u8 result of 255 arrives as the Byte -1
     * and the caller reinterprets the bits, for example with toUByte().
     */
    external fun ffi_livekit_net_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    external fun ffi_livekit_net_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_i8(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    external fun ffi_livekit_net_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_u16(
        `handle`: Long,
    ): Unit

    /**
     * A u16 result of 65535 likewise reads as the Short -1.
     */
    external fun ffi_livekit_net_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    external fun ffi_livekit_net_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_i16(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    external fun ffi_livekit_net_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_u32(
        `handle`: Long,
    ): Unit

    /**
     * A u32 result above Int.MAX_VALUE comes back negative, for example 4000000000 arrives as
     * -294967296.
     */
    external fun ffi_livekit_net_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    external fun ffi_livekit_net_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_i32(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    external fun ffi_livekit_net_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_u64(
        `handle`: Long,
    ): Unit

    /**
     * Both u64 and i64 results come back as Long, so a u64 of 2^64-1 reads as -1.
     */
    external fun ffi_livekit_net_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun ffi_livekit_net_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_i64(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    external fun ffi_livekit_net_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_f32(
        `handle`: Long,
    ): Unit

    /**
     * Float and Double need no reinterpretation, because f32 and f64 map directly to these JVM
     * types.
     */
    external fun ffi_livekit_net_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Float

    external fun ffi_livekit_net_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_f64(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Double

    external fun ffi_livekit_net_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit

    /**
     * The returned buffer carries the serialized result and becomes the caller's to free; error
     * details arrive in the status's error_buf.
     */
    external fun ffi_livekit_net_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    external fun ffi_livekit_net_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_cancel_void(
        `handle`: Long,
    ): Unit

    external fun ffi_livekit_net_rust_future_free_void(
        `handle`: Long,
    ): Unit

    /**
     * No value comes back, so the status is the only output and still has to be checked for errors
     * and panics.
     */
    external fun ffi_livekit_net_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

}
