/*
 * Connects a Kotlin delegate to native code through a table of callbacks that register hands to
 * the library; native code then calls in using handles. Each handle maps to a Kotlin object in the
 * converter's handle map, which clone and free update. onPacketsAvailable runs the delegate's
 * suspend method in a coroutine and reports the result through a completion callback. The launched
 * job also gets its own handle, so native code can be given a drop callback for it.
 */
package io.livekit.uniffi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate {
    /**
     * Struct fields are positional, so the arguments keep the order free, clone, then
     * onPacketsAvailable.
     */
    internal var vtable: UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue =
        UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue(
            uniffiFree,
            uniffiClone,
            onPacketsAvailable,
        )

    // Registers the foreign callback vtable with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable)
    }
    internal object onPacketsAvailable : UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 {
        override fun callback(`uniffiHandle`: Long, `packets`: RustBuffer.ByValue ,`uniffiFutureCallback`: UniffiForeignFutureCompleteVoid, `uniffiCallbackData`: Long, `uniffiOutDroppedCallback`: UniffiForeignFutureDroppedCallbackStruct, ) {
            val uniffiObj = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.get(uniffiHandle)
            // Lifting the packets buffer happens inside this suspend lambda, so it runs in the
            // coroutine rather than on the calling thread.
            val makeCall = suspend {
                uniffiObj.onPacketsAvailable(
                    FfiConverterSequenceTypeBytes.lift(packets),
                )
            }
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(`uniffiCallbackData`, UniffiForeignFutureResultVoid.UniffiByValue(callStatus))
            }
            val uniffiHandleSuccess = { _: Unit ->
                val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(UniffiRustCallStatus.ByValue())
                uniffiResult.write()
                uniffiFutureCallback.callback(`uniffiCallbackData`, uniffiResult)
            }
            val uniffiJob = GlobalScope.launch {
                val callResult = try {
                    makeCall()
                } catch(e: PacketDeliveryException) {
                    uniffiHandleError(UniffiRustCallStatus.create(1.toByte(), FfiConverterTypePacketDeliveryError.lower(e)))
                    return@launch
                } catch(e: Exception) {
                    // Any other exception becomes status 2, carrying only its string form.
                    uniffiHandleError(UniffiRustCallStatus.create(2.toByte(), FfiConverterString.lower(e.toString())))
                    return@launch
                }
                uniffiHandleSuccess(callResult)
            }
            // The job is stored under a handle so the drop callback can find it later.
            val uniffiForeignFuture = uniffiForeignFutureHandleMap.insert(uniffiJob)
            // Hand the job handle and its drop callback back to the Rust side.
            uniffiOutDroppedCallback.uniffiSetValue(
                UniffiForeignFutureDroppedCallbackStruct(uniffiForeignFuture, uniffiForeignFutureDroppedCallbackImpl)
            )
        }
    }
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(`handle`: Long): Long {
            return FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.clone(`handle`)
        }
    }
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(`handle`: Long) {
            FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.remove(`handle`)
        }
    }
}
