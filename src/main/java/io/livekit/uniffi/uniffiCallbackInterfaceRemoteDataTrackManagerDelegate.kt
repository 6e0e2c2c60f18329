/*
 * Connects Rust to Kotlin remote data track manager delegates by exposing a vtable of callback
 * objects that the native library invokes by handle. Rust reaches these callbacks only after
 * register hands the vtable to the library. Each method entry looks up the delegate in the handle
 * map shared with FfiConverterTypeRemoteDataTrackManagerDelegate, lifts the native arguments, and
 * calls the delegate. A thrown Exception is turned into status code 2 with its stack trace, while
 * free and clone only edit the handle map.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceRemoteDataTrackManagerDelegate {
    /**
     * Rust calls this when it releases a handle, and the entry is removed from the shared handle
     * map.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        /**
         * Returns the handle that handleMap.clone yields for the given one, so Rust receives a
         * separate handle for the same delegate.
         */
        override fun callback(handle: Long): Long {
            return FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.clone(handle)
        }
    }

    internal object onSignalRequest : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 {
        override fun callback(uniffiHandle: Long, request: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // The lookup runs outside the try block, so a failure here is not written into
            // uniffiCallStatus.
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            // Wrapping lifting and the call in a lambda puts argument conversion inside the try
            // below, so conversion errors are reported too.
            val makeCall = { ->
                uniffiObj.onSignalRequest(
                    FfiConverterTypeSfuSignalRequestCallback.lift(request),
                    )
            }
            // The delegate returns Unit, so nothing is written through uniffiOutReturn.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the Rust side as an unexpected error carrying the stack trace
                val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    internal object onTrackPublished : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 {
        override fun callback(uniffiHandle: Long, track: Long, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // The track arrives as a Long and is lifted through FfiConverterTypeRemoteDataTrack
            // before the call.
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onTrackPublished(
                    FfiConverterTypeRemoteDataTrack.lift(track),
                    )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the Rust side as an unexpected error carrying the stack trace
                val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    internal object onTrackUnpublished : UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 {
        override fun callback(uniffiHandle: Long, sid: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            // The sid arrives as a RustBuffer and is lifted to a publication sid before the call.
            val uniffiObj = FfiConverterTypeRemoteDataTrackManagerDelegate.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onTrackUnpublished(
                    FfiConverterTypeRemoteDataTrackPublicationSid.lift(sid),
                    )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the Rust side as an unexpected error carrying the stack trace
                val err = try { e.stackTraceToString() } catch (ignored: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(err)
            }
        }
    }

    /**
     * Entries are passed in the order free, clone, Method0, Method1, Method2, matching the
     * callback interface each object implements.
     */
    internal var vtable = UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onTrackPublished,
        onTrackUnpublished,
        )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_remotedatatrackmanagerdelegate(vtable)
    }
}
