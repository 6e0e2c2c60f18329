/*
 * Lays out the table of function pointers that Rust calls to reach a Kotlin HttpClient, with free,
 * clone and request slots, passed by pointer or, through UniffiByValue, by value.
 */
package uniffi.livekit_net

import com.sun.jna.Structure

/**
 * This order must match the native struct, because JNA derives each slot's offset from it.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "request")
internal open class UniffiVTableCallbackInterfaceHttpClient(
        @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null, 
        @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null, 
        @JvmField internal var request: UniffiCallbackInterfaceHttpClientMethod0? = null, 
    ) : Structure() {
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null, 
        uniffiClone: UniffiCallbackInterfaceClone? = null, 
        request: UniffiCallbackInterfaceHttpClientMethod0? = null, 
    ): UniffiVTableCallbackInterfaceHttpClient(uniffiFree,uniffiClone,request,), Structure.ByValue

   /**
    * Copies the three callback references from other, and JNA writes them to native memory only on
    * this struct's next write, such as when it is passed to a native call.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceHttpClient) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        request = other.request
    }

}
