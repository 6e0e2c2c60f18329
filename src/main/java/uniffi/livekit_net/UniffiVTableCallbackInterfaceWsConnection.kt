/*
 * Lays out the table of function pointers that Rust calls to reach a Kotlin WsConnection, with
 * free, clone, send, recv and closeConnection slots. The Method0, Method1 and Method2 types follow
 * the order of these three methods, and UniffiByValue lets the table travel by value instead of by
 * pointer.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * All five names must keep the native order, because JNA derives each slot's offset from it and a
 * swap would route calls to the wrong callback.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "send", "recv", "closeConnection")
internal open class UniffiVTableCallbackInterfaceWsConnection(
        @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null, 
        @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null, 
        @JvmField internal var send: UniffiCallbackInterfaceWsConnectionMethod0? = null, 
        @JvmField internal var recv: UniffiCallbackInterfaceWsConnectionMethod1? = null, 
        @JvmField internal var closeConnection: UniffiCallbackInterfaceWsConnectionMethod2? = null, 
    ) : Structure() {
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null, 
        uniffiClone: UniffiCallbackInterfaceClone? = null, 
        send: UniffiCallbackInterfaceWsConnectionMethod0? = null, 
        recv: UniffiCallbackInterfaceWsConnectionMethod1? = null, 
        closeConnection: UniffiCallbackInterfaceWsConnectionMethod2? = null, 
    ): UniffiVTableCallbackInterfaceWsConnection(uniffiFree,uniffiClone,send,recv,closeConnection,), Structure.ByValue

   /**
    * Copies all five callback references from other, and JNA writes them to native memory only on
    * this struct's next write.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceWsConnection) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        send = other.send
        recv = other.recv
        closeConnection = other.closeConnection
    }

}
