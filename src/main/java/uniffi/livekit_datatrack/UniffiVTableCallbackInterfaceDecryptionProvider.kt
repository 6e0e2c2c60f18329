/*
 * Lays out the decryption provider callback table that native code reads, with the free, clone and
 * decrypt function pointers. UniffiByValue is the variant JNA passes as a struct copy.
 * uniffiSetValue copies all three pointers from another table into this one.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

/**
 * The field order must match the native struct layout, because reordering fields would shift every
 * pointer native code reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "decrypt")
internal open class UniffiVTableCallbackInterfaceDecryptionProvider(
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `decrypt`: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
) : Structure() {
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `decrypt`: UniffiCallbackInterfaceDecryptionProviderMethod0? = null,
    ): UniffiVTableCallbackInterfaceDecryptionProvider(`uniffiFree`,`uniffiClone`,`decrypt`,), Structure.ByValue

   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceDecryptionProvider) {
        `uniffiFree` = other.`uniffiFree`
        `uniffiClone` = other.`uniffiClone`
        `decrypt` = other.`decrypt`
    }

}
