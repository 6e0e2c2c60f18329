/*
 * Lays out the encryption provider callback table that native code reads, with the free, clone and
 * encrypt function pointers. UniffiByValue is the by-value variant JNA passes as a struct copy.
 * uniffiSetValue overwrites all three pointers with those of another table.
 */
package uniffi.livekit_datatrack

import com.sun.jna.Structure

/**
 * Native code reads the fields by position, so this order must match its struct exactly.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "encrypt")
internal open class UniffiVTableCallbackInterfaceEncryptionProvider(
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var `uniffiClone`: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var `encrypt`: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
) : Structure() {
    class UniffiByValue(
        `uniffiFree`: UniffiCallbackInterfaceFree? = null,
        `uniffiClone`: UniffiCallbackInterfaceClone? = null,
        `encrypt`: UniffiCallbackInterfaceEncryptionProviderMethod0? = null,
    ): UniffiVTableCallbackInterfaceEncryptionProvider(`uniffiFree`,`uniffiClone`,`encrypt`,), Structure.ByValue

   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceEncryptionProvider) {
        `uniffiFree` = other.`uniffiFree`
        `uniffiClone` = other.`uniffiClone`
        `encrypt` = other.`encrypt`
    }

}
