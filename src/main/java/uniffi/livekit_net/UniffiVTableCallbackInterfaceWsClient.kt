/*
 * Lays out the table of function pointers that Rust calls to reach a Kotlin WsClient, with free,
 * clone and connect slots, passed by pointer or, through UniffiByValue, by value.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * This order must match the native struct, because JNA derives each slot's offset from it.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "connect")
internal open class UniffiVTableCallbackInterfaceWsClient(
        @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null, 
        @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null, 
        @JvmField internal var connect: UniffiCallbackInterfaceWsClientMethod0? = null, 
    ) : Structure() {
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null, 
        uniffiClone: UniffiCallbackInterfaceClone? = null, 
        connect: UniffiCallbackInterfaceWsClientMethod0? = null, 
    ): UniffiVTableCallbackInterfaceWsClient(uniffiFree,uniffiClone,connect,), Structure.ByValue

   /**
    * Copies the three callback references from other, and JNA writes them to native memory only on
    * this struct's next write, such as when it is passed to a native call.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWsClient) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        connect = other.connect
    }

}
