/*
 * Lays out, as a JNA structure, a table of five native callback references: free and clone hooks,
 * then three delegate methods. The field-order annotation fixes their memory layout, so reordering
 * the names would misalign every slot the native side reads. Each slot starts null until set
 * directly or through uniffiSetValue.
 */
package io.livekit.uniffi

import com.sun.jna.Structure
import kotlin.jvm.JvmField

// Struct layout of the callback vtable for the remote data track manager delegate.
@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onTrackPublished", "onTrackUnpublished")
open class UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
    @JvmField var onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
    @JvmField var onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
) : Structure() {

    /**
     * Assigns all five fields from another table, so both instances refer to the same callback
     * objects.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate) {
        this.uniffiFree = other.uniffiFree
        this.uniffiClone = other.uniffiClone
        this.onSignalRequest = other.onSignalRequest
        this.onTrackPublished = other.onTrackPublished
        this.onTrackUnpublished = other.onTrackUnpublished
    }

    /**
     * Structure.ByValue makes JNA pass the struct's contents by value rather than a pointer to
     * them; the arguments go unchanged to the parent constructor.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0? = null,
        onTrackPublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1? = null,
        onTrackUnpublished: UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onTrackPublished,
        onTrackUnpublished,
    ), Structure.ByValue
}
