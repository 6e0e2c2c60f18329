/*
 * Lets Rust call a Kotlin WsConnection object that is kept in a handle map and reached through an
 * integer handle. Rust gets a vtable with free, clone and three async methods. Each async method
 * looks up its object and launches a GlobalScope coroutine to run the Kotlin call. It reports the
 * outcome once through the given future callback, with the caller's callback data. Before
 * returning, it stores the coroutine's job in the foreign-future handle map and writes that handle
 * and a drop callback into the out struct. register installs the vtable on the native side.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceWsConnection {
    /**
     * Free slot of the vtable: removes the entry for this handle, so the handle map stops holding
     * the Kotlin object.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeWsConnection.handleMap.remove(handle)
        }
    }

    /**
     * Clone slot: asks the handle map for another handle to the same object, and may throw
     * InternalException.
     */
    internal object uniffiClone : UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeWsConnection.handleMap.clone(handle)
        }
    }

    /**
     * The frame arrives as a RustBuffer and is lifted to a ByteArray inside the try. A lift
     * failure is therefore reported through the status code like any other exception.
     */
    internal object `send` : UniffiCallbackInterfaceWsConnectionMethod0 {
        override fun callback(
            uniffiHandle: Long,
            `frame`: RustBuffer.ByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // Immediately create a coroutine to build arguments and invoke the method
            val uniffiObject = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
            // Success path: builds a result with a default call status and calls write() so the
            // JNA struct's fields reach native memory before it is passed by value.
            val completionHandler = { _: Unit ->
                val returnObj = UniffiForeignFutureResultVoid.UniffiByValue(
                    callStatus = UniffiRustCallStatus.ByValue(),
                )
                returnObj.write()
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            // Error path: wraps the status built in the catch block; the Rust side reads only this
            // status for the failure.
            val resultHandler = { callStatus: UniffiRustCallStatus.ByValue -> 
                val returnObj = UniffiForeignFutureResultVoid.UniffiByValue(
                    callStatus = callStatus,
                )
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            // The coroutine is not tied to any Kotlin scope, and this callback returns before it
            // finishes. The only channel for the outcome is uniffiFutureCallback.
            val job = GlobalScope.launch {
                val returnValue = try {
                    uniffiObject.`send`(
                        FfiConverterByteArray.lift(`frame`),
                    )
                } catch (e: Exception) {
                    // Code 1 marks the declared TransportError, with the exception lowered into
                    // errorBuf. Code 2 carries e.toString(), so IOException("reset") becomes
                    // "java.io.IOException: reset". A CancellationException is also an Exception
                    // and ends up as code 2.
                    when(e) {
                        is TransportException -> {
                            val resultObj = UniffiRustCallStatus.create(
                                code = 1,
                                errorBuf = FfiConverterTypeTransportError.lower(e),
                            )
                            resultHandler(resultObj)
                        }
                        else -> {
                            val resultObj = UniffiRustCallStatus.create(
                                code = 2,
                                errorBuf = FfiConverterString.lower(e.toString()),
                            )
                            resultHandler(resultObj)
                        }
                    }
                    // Skips completionHandler, so each call reports its result only once.
                    return@launch
                }

                completionHandler(returnValue)
            }

            // Hand the job's handle and its drop callback back to Rust.
            val foreignFuture = UniffiForeignFutureDroppedCallbackStruct(
                uniffiForeignFutureHandleMap.insert(job),
                uniffiForeignFutureDroppedCallbackImpl,
            )
            // Fills in the out struct Rust passed in before this callback returns, so Rust has the
            // job handle and drop callback right away.
            uniffiOutDroppedCallback.uniffiSetValue(foreignFuture);
        }
    }

    internal object `recv` : UniffiCallbackInterfaceWsConnectionMethod1 {
        override fun callback(
            uniffiHandle: Long,
            uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // Immediately create a coroutine to build arguments and invoke the method
            val uniffiObject = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
            // A null ByteArray goes through the optional converter, so Rust can tell "no frame"
            // apart from an empty array.
            val completionHandler = { v: ByteArray? ->
                val returnValue = v
                val returnObj = UniffiForeignFutureResultRustBuffer.UniffiByValue(
                    returnValue = FfiConverterOptionalByteArray.lower(returnValue),
                    callStatus = UniffiRustCallStatus.ByValue(),
                )
                returnObj.write()
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            // returnValue is a default RustBuffer on this path; callStatus alone says what went
            // wrong.
            val resultHandler = { callStatus: UniffiRustCallStatus.ByValue -> 
                val returnObj = UniffiForeignFutureResultRustBuffer.UniffiByValue(
                    returnValue = RustBuffer.ByValue(),
                    callStatus = callStatus,
                )
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            val job = GlobalScope.launch {
                val returnValue = try {
                    uniffiObject.`recv`(
                    )
                } catch (e: Exception) {
                    // Same mapping as in send: TransportException gives code 1 with a typed error
                    // buffer, and any other exception gives code 2 with its string form.
                    when(e) {
                        is TransportException -> {
                            val resultObj = UniffiRustCallStatus.create(
                                code = 1,
                                errorBuf = FfiConverterTypeTransportError.lower(e),
                            )
                            resultHandler(resultObj)
                        }
                        else -> {
                            val resultObj = UniffiRustCallStatus.create(
                                code = 2,
                                errorBuf = FfiConverterString.lower(e.toString()),
                            )
                            resultHandler(resultObj)
                        }
                    }
                    return@launch
                }

                completionHandler(returnValue)
            }

            // Hand the job's handle and its drop callback back to Rust.
            val foreignFuture = UniffiForeignFutureDroppedCallbackStruct(
                uniffiForeignFutureHandleMap.insert(job),
                uniffiForeignFutureDroppedCallbackImpl,
            )
            uniffiOutDroppedCallback.uniffiSetValue(foreignFuture);
        }
    }

    /**
     * closeConnection declares no error type, so every exception it throws is reported as code 2
     * with its string form.
     */
    internal object `closeConnection` : UniffiCallbackInterfaceWsConnectionMethod2 {
        override fun callback(
            uniffiHandle: Long,
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            // Immediately create a coroutine to build arguments and invoke the method
            val uniffiObject = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
            val completionHandler = { _: Unit ->
                val returnObj = UniffiForeignFutureResultVoid.UniffiByValue(
                    callStatus = UniffiRustCallStatus.ByValue(),
                )
                returnObj.write()
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            val resultHandler = { callStatus: UniffiRustCallStatus.ByValue -> 
                val returnObj = UniffiForeignFutureResultVoid.UniffiByValue(
                    callStatus = callStatus,
                )
                uniffiFutureCallback.callback(uniffiCallbackData, returnObj)
            }
            val job = GlobalScope.launch {
                val returnValue = try {
                    uniffiObject.`closeConnection`(
                    )
                } catch (e: Exception) {
                    when(e) {
                        else -> {
                            val resultObj = UniffiRustCallStatus.create(
                                code = 2,
                                errorBuf = FfiConverterString.lower(e.toString()),
                            )
                            resultHandler(resultObj)
                        }
                    }
                    return@launch
                }

                completionHandler(returnValue)
            }

            // Hand the job's handle and its drop callback back to Rust.
            val foreignFuture = UniffiForeignFutureDroppedCallbackStruct(
                uniffiForeignFutureHandleMap.insert(job),
                uniffiForeignFutureDroppedCallbackImpl,
            )
            uniffiOutDroppedCallback.uniffiSetValue(foreignFuture);
        }
    }

    /**
     * The arguments fill the struct by position, so this order decides which vtable slot holds
     * each object.
     */
    internal var vtable = UniffiVTableCallbackInterfaceWsConnection.UniffiByValue(
        uniffiFree,
        uniffiClone,
        `send`,
        `recv`,
        `closeConnection`,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Must run before Rust calls any WsConnection callback, because Rust reaches the objects
        // above only through this vtable.
        lib.uniffi_livekit_net_fn_init_callback_vtable_wsconnection(vtable)
    }
}
