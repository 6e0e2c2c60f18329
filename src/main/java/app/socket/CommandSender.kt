/*
 * Turns a command name and an optional value into a JSON message with "cmd" and "value" fields and
 * passes its text to the CommandHandler obtained from the target SocketService's context. Only
 * kind 0 does this. A map value becomes a nested JSON object, and entries whose values are maps
 * are wrapped one level deeper.
 */
package app.socket

import app.command.CommandHandler
import org.json.JSONObject

class CommandSender(private val target: Any, private val kind: Int) : Function2<Any?, Any?, Any?> {

    override fun invoke(param1: Any?, param2: Any?): Any? {
        when (kind) {
            0 -> {
                val command = param1 as String
                val commandData = param2 as? Map<*, *>
                val service = target as SocketService
                val commandHandler = CommandHandler.getInstance(service.context)
                val jsonMsg = JSONObject()
                jsonMsg.put("cmd", command)
                if (commandData != null) {
                    try {
                        val data = JSONObject()
                        for ((key, value) in commandData) {
                            // A key that is not a String throws here, which the catch below turns
                            // into the map's toString() text as the value.
                            val k = key as String
                            if (value is Map<*, *>) {
                                data.put(k, JSONObject(value))
                            } else {
                                data.put(k, value)
                            }
                        }
                        jsonMsg.put("value", data)
                    } catch (e: Exception) {
                        // Fall back to the map's plain text form
                        jsonMsg.put("value", commandData.toString())
                    }
                } else if (param2 != null) {
                    // A value that is not an object (true, "mph") goes through as it is.
                    jsonMsg.put("value", param2)
                }
                commandHandler.handleCommand(jsonMsg.toString())
                // Kind 0 yields Unit.
                return Unit
            }
        }
        // Reached only for kinds other than 0, since kind 0 always returns above.
        throw IllegalStateException("kind $kind")
    }
}
