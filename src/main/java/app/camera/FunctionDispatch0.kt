/*
 * Runs one of several no-argument actions, picked by kind, on one untyped arg, and a mismatched
 * arg throws ClassCastException. Kind 0 maps each camera id to its listed sizes, or to an empty
 * map on failure. Kind 4 creates a SavedStateRegistryController. Every other kind allocates a byte
 * array sized from the storage.
 */
package app.camera

import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import dvr.UsbMassStorage

class FunctionDispatch0(val arg: Any?, val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val p = arg as CvbsCameraRouter
            runCatching {
                p.cameraManager.cameraIdList.associateWith { p.listSizes(it) }
            }.getOrDefault(emptyMap())
        }
        4 -> SavedStateRegistryController.create(arg as SavedStateRegistryOwner)
        else -> {
            val storage = arg as UsbMassStorage
            val blockSize = storage.file.clusterBytes
            // Clusters of 32768 bytes give 32768. Clusters of 4096 bytes give 4096 only for files
            // over 10 MiB. Everything else gets 512.
            ByteArray(
                when {
                    blockSize == 32768 -> 32768
                    blockSize == 4096 && storage.file.size > 10485760L -> 4096
                    else -> 512
                },
            )
        }
    }
}
