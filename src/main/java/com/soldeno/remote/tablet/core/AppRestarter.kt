/*
 * Restarts the app after logging a reason. An alarm relaunches MainActivity in a fresh task about
 * half a second later, then the process kills itself. If that path throws, MainActivity is started
 * directly and the calling activity, if any, is finished.
 */
package com.soldeno.remote.tablet.core

import android.content.Context
import android.util.Log
import com.soldeno.remote.tablet.MainActivity

/** Restarts the whole app: a relaunch of [MainActivity] is scheduled, then this process ends. */
object AppRestarter {
    fun restartApp(context: Context, reason: String) {
        Log.w("AppRestarter", "Restarting app: $reason")
        // Schedule a relaunch, then kill the current process
        try {
            val intent = android.content.Intent(context, MainActivity::class.java)
            intent.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK,
            )
            // FLAG_ONE_SHOT lets the scheduled launch fire once; FLAG_IMMUTABLE keeps its intent
            // unchangeable.
            val pendingIntent =
                android.app.PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    android.app.PendingIntent.FLAG_ONE_SHOT or
                        android.app.PendingIntent.FLAG_IMMUTABLE,
                )
            val alarmManager = context.getSystemService(android.content.Context.ALARM_SERVICE) as android.app.AlarmManager
            // RTC counts wall-clock time without waking the device, so the 500 ms launch may come
            // later on a sleeping tablet.
            alarmManager.set(
                android.app.AlarmManager.RTC,
                System.currentTimeMillis() + 500,
                pendingIntent,
            )
            // The alarm must already be set, since nothing after this line runs in the process.
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Exception) {
            Log.e("MainActivity", "Error restarting app", e)
            // This fallback uses no alarm: the new task starts while this process keeps running.
            try {
                val intent = android.content.Intent(context, MainActivity::class.java)
                intent.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK,
                )
                context.startActivity(intent)
                (context as? android.app.Activity)?.finish()
            } catch (e2: Exception) {
                Log.e("MainActivity", "Fallback restart also failed", e2)
            }
        }
    }
}
