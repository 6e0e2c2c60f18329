/*
 * Callback chosen by kind. Only kind 1 acts: it wraps the received map as the value of a
 * "map_search" command and passes the JSON text to CommandHandler. The other kinds only cast their
 * argument.
 */
package app.socket

import android.util.Log
import app.command.CommandHandler
import org.json.JSONObject

class MapSearchCallback(private val service: SocketService, private val kind: Int) : Function1<Any?, Unit> {
    companion object {
        private const val TAG = "SocketService"
    }

    override fun invoke(param: Any?) {
        when (kind) {
            0 -> {
                // An argument that is not a Map throws ClassCastException here.
                val header = param as Map<*, *>
            }
            1 -> {
                val data = param as Map<*, *>
                try {
                    val command = CommandHandler.getInstance(service.context)
                    val jsonMsg = JSONObject()
                    jsonMsg.put("cmd", "map_search")
                    jsonMsg.put("value", JSONObject(data))
                    command.handleCommand(jsonMsg.toString())
                } catch (e: Exception) {
                    // Failures while building or handling the command are logged and not rethrown.
                    Log.e(TAG, "Error handling map command", e)
                }
            }
            else -> {
                val connected = param as Boolean
            }
        }
    }
}
