package app.vision

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serial queue for the A8 USB work done on behalf of Vision clients (open, restore, idle close),
 * so those steps never overlap. holdsUsb is set by prepare() and cleared by stop().
 */
class VisionCoordinator private constructor() {

    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "VisionCoordinator").also { worker = it } }
    @Volatile private var worker: Thread? = null
    private val queued = AtomicInteger(0)

    @Volatile private var running = false

    /** True between prepare() and stop(): the USB was opened for Vision. */
    @Volatile var holdsUsb = false
        private set

    fun enqueue(name: String, task: () -> Any?) {
        queued.incrementAndGet()
        executor.execute {
            running = true
            try {
                task()
            } catch (e: Exception) {
                Log.w(TAG, "$name failed", e)
            } finally {
                running = false
                queued.decrementAndGet()
            }
        }
    }

    /** A queued step is running now. */
    fun isCapturing(): Boolean = running

    /** A step is running or waiting; a step that asks does not count itself. */
    fun isBusy(): Boolean = queued.get() > (if (Thread.currentThread() === worker) 1 else 0)

    fun prepare(reason: String) {
        Log.i(TAG, "USB for Vision ($reason)")
        holdsUsb = true
    }

    fun stop(reason: String, cause: Throwable?) {
        Log.i(TAG, "USB for Vision released ($reason)", cause)
        holdsUsb = false
    }

    companion object {
        private const val TAG = "VisionCoordinator"

        @Volatile private var instance: VisionCoordinator? = null

        fun getInstance(context: Context): VisionCoordinator {
            instance?.let { return it }
            synchronized(this) {
                return instance ?: VisionCoordinator().also { instance = it }
            }
        }
    }
}
