package com.soldeno.remote.tablet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat

/**
 * A transparent activity that puts the app in the foreground for a moment, the only time the
 * foreground service may take on the camera type. It does that and closes at once.
 */
class CameraTypeTrampolineActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.startForegroundService(
            this,
            Intent(this, CameraForegroundService::class.java)
                .setAction(CameraForegroundService.ACTION_ENSURE_CAMERA_TYPE),
        )
        finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        /** Gives the foreground service the camera type before a camera is opened (needs the overlay permission from the background). */
        fun ensureCameraType(context: Context) {
            context.startActivity(
                Intent(context, CameraTypeTrampolineActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        }
    }
}
