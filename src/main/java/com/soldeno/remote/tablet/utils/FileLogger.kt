/*
 * Appends timestamped, leveled log lines to a text file under the app's external files directory
 * and reports its own problems to Logcat instead. initialize resolves the file and rotates it
 * before the first write; until logFile is set, write only warns to Logcat and drops the entry.
 * Every level helper and fatal funnel into write, which opens, appends, flushes and closes the
 * file on each call. Rotation runs only inside initialize, so the file can grow past the size
 * limit during one process lifetime.
 */
package com.soldeno.remote.tablet.utils

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File-based logger for debugging
 *
 * Writes logs to the app's external files directory, under logs/
 * Filename: soldeno_remote.txt
 * Max size: 5 MB (rotates with .1, .2, .3)
 */
object FileLogger {
    private const val TAG = "FileLogger"
    /**
     * Rotation happens only when the file is strictly larger than this: 5 * 1024 * 1024 =
     * 5,242,880 bytes.
     */
    private const val MAX_LOG_SIZE = 5 * 1024 * 1024 // 5 MB
    /**
     * Highest backup suffix kept: with 3, backups are .1 to .3, and the .3 file is deleted on
     * rotation.
     */
    private const val MAX_LOG_FILES = 3
    private const val LOG_FILE_NAME = "soldeno_remote.txt"

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Null until initialize assigns it; write checks it before every entry.
     */
    private var logFile: File? = null

    /**
     * Initialize file logger with context
     * MUST be called before using any logging methods
     */
    fun initialize(context: Context) {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable, and logging
            // then stays disabled.
            val externalDir = context.getExternalFilesDir(null)
            if (externalDir == null) {
                android.util.Log.w(TAG, "Cannot get external files directory")
                return
            }

            val logsDir = File(externalDir, "logs")
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }

            // This is assigned before rotation, which renames the old file away, so this File then
            // names a fresh path that the next append creates.
            logFile = File(logsDir, LOG_FILE_NAME)

            // Check if file needs rotation
            rotateLogsIfNeeded(logsDir)

            // This goes through write, so it also confirms the chosen path inside the log itself.
            i(TAG, "FileLogger initialized: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            // Failures reach Logcat only; if they occur before logFile is assigned, later writes
            // are dropped.
            android.util.Log.e(TAG, "Failed to initialize FileLogger", e)
        }
    }

    /**
     * Get the current log file path (for debugging)
     */
    fun getLogPath(): String? {
        // Null before a successful initialize.
        return logFile?.absolutePath
    }

    /**
     * The four level helpers differ only in the level label passed to write.
     */
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        write("DEBUG", tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        write("INFO", tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        write("WARN", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        write("ERROR", tag, message, throwable)
    }

    /**
     * The stack trace is formatted into the message body and write receives null, so the trace
     * appears once, between banner lines, under level FATAL.
     */
    fun fatal(tag: String, message: String, throwable: Throwable) {
        val crashMessage = buildString {
            appendLine("═══════════════════════════════════════════════════════════════")
            appendLine("FATAL CRASH: $message")
            appendLine("═══════════════════════════════════════════════════════════════")
            appendLine("Error: ${throwable.message}")
            appendLine("StackTrace:")
            appendLine(StringWriter().also {
                throwable.printStackTrace(PrintWriter(it))
            }.toString())
            appendLine("═══════════════════════════════════════════════════════════════")
        }

        write("FATAL", tag, crashMessage, null)
    }

    /**
     * Write log entry to file
     */
    fun write(level: String, tag: String, message: String, throwable: Throwable? = null) {
        // Copied into a local so the null check and the file write use the same reference.
        val logFile = this.logFile
        if (logFile == null) {
            android.util.Log.w(TAG, "FileLogger not initialized, cannot write to file")
            return
        }

        try {
            val timestamp = dateFormat.format(Date())
            val logLine = buildString {
                append("[$timestamp] [$level] [$tag] $message\n")
                if (throwable != null) {
                    val sw = StringWriter()
                    throwable.printStackTrace(PrintWriter(sw))
                    append(sw.toString())
                    append("\n")
                }
            }

            // The file is opened in append mode and closed by use after each line, so an entry is
            // on disk as soon as the call returns, at the cost of reopening the file every time.
            FileWriter(logFile, true).use { writer ->
                writer.append(logLine)
                writer.flush()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to write to log file", e)
        }
    }

    /**
     * Rotate logs if file size exceeds MAX_LOG_SIZE
     */
    private fun rotateLogsIfNeeded(logsDir: File) {
        try {
            val currentLog = File(logsDir, LOG_FILE_NAME)
            // For example, a 5,242,881-byte file rotates, but one of exactly 5,242,880 bytes does
            // not.
            if (!currentLog.exists() || currentLog.length() <= MAX_LOG_SIZE) {
                return
            }

            // Rotate: soldeno_remote.txt.2 -> .3, .1 -> .2, .txt -> .1
            for (i in MAX_LOG_FILES downTo 1) {
                // The loop walks from highest to lowest so each rename targets a suffix already
                // freed: .3 is deleted, then .2 becomes .3, then .1 becomes .2.
                val oldFile = File(logsDir, "$LOG_FILE_NAME.$i")
                if (oldFile.exists()) {
                    if (i == MAX_LOG_FILES) {
                        oldFile.delete()
                    } else {
                        oldFile.renameTo(File(logsDir, "$LOG_FILE_NAME.${i + 1}"))
                    }
                }
            }

            // Rename current log to .1
            currentLog.renameTo(File(logsDir, "$LOG_FILE_NAME.1"))

        } catch (e: Exception) {
            // Rotation errors stay inside this method, so initialize still goes on to use the
            // current file.
            android.util.Log.e(TAG, "Failed to rotate logs", e)
        }
    }
}
