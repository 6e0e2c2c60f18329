package app.camera2

import android.content.Context

/**
 * Shared owner of the phone-requested camera sources (CVBS and extra cameras), handed to the
 * socket's camera_open and library requests.
 */
class CameraSourceManager private constructor() {

    companion object {
        @Volatile
        var instance: CameraSourceManager? = null

        fun getInstance(context: Context): CameraSourceManager {
            instance?.let { return it }
            synchronized(this) {
                return instance ?: CameraSourceManager().also { instance = it }
            }
        }
    }
}
