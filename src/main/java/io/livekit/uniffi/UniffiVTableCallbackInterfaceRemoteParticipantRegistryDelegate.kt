/*
 * Defines a JNA structure whose memory is five consecutive callback slots: free, clone, then the
 * remote client protocol, capabilities and identities delegate methods. Their order in the
 * annotation, not in the constructor, sets the native layout, so it must stay aligned with what
 * the native side expects. All slots default to null.
 */
package io.livekit.uniffi

import com.sun.jna.Structure
import kotlin.jvm.JvmField

// Struct layout of the callback vtable for the remote participant registry delegate.
@Structure.FieldOrder("uniffiFree", "uniffiClone", "remoteClientProtocol", "remoteCapabilities", "remoteIdentities")
open class UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
    @JvmField var remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
    @JvmField var remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null,
) : Structure() {

    /**
     * Copies each callback reference from another table in turn; no callback object is duplicated,
     * only the references are shared.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate) {
        this.uniffiFree = other.uniffiFree
        this.uniffiClone = other.uniffiClone
        this.remoteClientProtocol = other.remoteClientProtocol
        this.remoteCapabilities = other.remoteCapabilities
        this.remoteIdentities = other.remoteIdentities
    }

    /**
     * A by-value variant for passing the whole struct, not a pointer to it, in native calls; it
     * forwards each argument to the parent unchanged.
     */
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        remoteClientProtocol: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0? = null,
        remoteCapabilities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1? = null,
        remoteIdentities: UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2? = null,
    ) : UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
        uniffiFree,
        uniffiClone,
        remoteClientProtocol,
        remoteCapabilities,
        remoteIdentities,
    ), Structure.ByValue
}
