package app.socket

import android.graphics.RectF
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.text.AndroidParagraph
import androidx.compose.ui.text.TextInclusionStrategy
import app.command.CommandHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.internal.SafeCollector
import org.json.JSONObject

/**
 * kind picks the behaviour. target must be of the type cast in that branch, or a
 * ClassCastException follows.
 */
class CommandSender(private val target: Any, private val kind: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(param1: Any?, param2: Any?): Any? {
        when (kind) {
            0 -> {
                val command = param1 as String
                // With null data the message carries only "cmd".
                val commandData = param2 as Map<*, *>?
                val service = target as SocketService
                val commandHandler = CommandHandler.getInstance(service.context)
                val jsonMsg = JSONObject()
                jsonMsg.put("cmd", command)
                if (commandData != null) {
                    try {
                        val data = JSONObject()
                        // Keys must be strings. Nested maps become JSON objects, and other values
                        // are put as given.
                        for ((key, value) in commandData) {
                            val k = key as String
                            val v = value
                            if (v is Map<*, *>) {
                                data.put(k, JSONObject(v))
                            } else {
                                data.put(k, v)
                            }
                        }
                        jsonMsg.put("value", data)
                    } catch (e: Exception) {
                        // Fall back to the map's plain text form
                        jsonMsg.put("value", commandData.toString())
                    }
                }
                commandHandler.handleCommand(jsonMsg.toString())
                // Kind 0 yields Unit. The other kinds return the delegated call's result.
                return Unit
            }
            1 -> {
                val applied = param1 as Set<*>
                val snapshotStateObserver = target as SnapshotStateObserver
                return SnapshotStateObserver.a(snapshotStateObserver, applied, param2 as Snapshot)
            }
            2 -> {
                val localFontRef = param1 as RectF
                val globalFontRef = param2 as RectF
                val textInclusionStrategy = target as TextInclusionStrategy
                return AndroidParagraph.a(textInclusionStrategy, localFontRef, globalFontRef)
            }
            3 -> {
                val i = param1 as Int
                val element = param2 as CoroutineContext.Element
                val safeCollector = target as SafeCollector<*>
                return kotlinx.coroutines.flow.internal.a(safeCollector, i, element)
            }
            else -> {
                val obj = param2 as Throwable?
                return kotlinx.coroutines.future.c(target as CompletableDeferred<Any?>, param1, obj)
            }
        }
    }
}
