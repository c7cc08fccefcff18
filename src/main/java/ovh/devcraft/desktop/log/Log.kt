package ovh.devcraft.desktop.log

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.update

object Log {
    private lateinit var logFile: File
    private lateinit var fileWriter: FileWriter

    /**
     * Unlimited capacity means trySend never drops an entry while the channel is open. After
     * close() it fails silently and the entry is only printed.
     */
    private val logChannel = Channel<String>(Channel.UNLIMITED)
    private var loggingJob: Job? = null

    private val showDebug = MutableStateFlow(true)
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val keepLastLogfiles: Int = 20

    fun init(logDirectory: String, showDebug: Boolean = true) {
        this.showDebug.update { showDebug }

        val directory = File(logDirectory)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Runs before the new file exists, so the 20 kept logs plus the new one leave up to 21
        // files. Messages it logs wait in the channel and reach the file once the writer job
        // starts.
        pruneOldLogs(directory, keepLastLogfiles)
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Date())
        logFile = File(directory, "log_$timestamp.txt")
        fileWriter = FileWriter(logFile, true)  // 'true' for append mode
        loggingJob = scope.launch(Dispatchers.IO) {
            logChannel
                .consumeAsFlow()
                .collect { logMessage ->
                    fileWriter.append(logMessage).append('\n').flush()
                }
        }
        i("Logger initialized. Writing to ${logFile.absolutePath}")
    }

    // Method to log error messages
    fun e(message: String, throwable: Throwable? = null) {
        log("ERROR: $message")
        throwable?.stackTrace?.forEach { stacktraceItem ->
            log("  -> $stacktraceItem")
        }
    }

    // Method to log debug messages
    fun d(message: String) {
        if (showDebug.value) {
            log("DEBUG: $message")
        }
    }

    // Method to log informational messages
    fun i(message: String) {
        log("INFO: $message")
    }

    // Method to log warning messages
    fun w(message: String, throwable: Throwable? = null) {
        log("WARN: $message")
        throwable?.stackTrace?.forEach { stacktraceItem ->
            log("  -> $stacktraceItem")
        }
    }

    // Private helper to format and write logs to the file
    private fun log(message: String) {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
        val logEntry = "$timestamp $message"
        // Send log message to the channel instead of writing directly
        logChannel.trySend(logEntry)
        println(logEntry)  // Also print to console
    }

    // Method to close the logger
    fun close() {
        // Order matters. Closing the channel ends the collecting flow, and join waits for every
        // buffered entry to be written before the writer closes. Requires init() to have run,
        // since fileWriter is lateinit.
        runBlocking {
            logChannel.send("Logger closed.")
            logChannel.close()
            loggingJob?.join()
            fileWriter.close()
        }
    }

    fun pruneOldLogs(directory: File, maxLogsToKeep: Int) {
        if (!directory.exists() || !directory.isDirectory) {
            e("Directory does not exist or is not a directory: ${directory.absolutePath}")
            return
        }

        // Get all log files in the directory that follow the pattern log_<date>.txt
        val logFiles = directory.listFiles { file ->
            file.isFile && file.name.startsWith("log_") && file.name.endsWith(".txt")
        } ?: arrayOf()

        // Sort log files by name (which includes the date) in descending order (newest first)
        val sortedLogs = logFiles.sortedByDescending { it.name }

        // If there are more log files than allowed, delete the oldest ones
        if (sortedLogs.size > maxLogsToKeep) {
            // Names embed yyyy-MM-dd_HH-mm-ss, so sorting by name is chronological. With 25 files
            // and 20 to keep, the 5 oldest are deleted.
            val filesToDelete = sortedLogs.drop(maxLogsToKeep)  // Drop the most recent logs and delete the rest

            for (oldFile in filesToDelete) {
                if (oldFile.delete()) {
                    d("Deleted old log file: ${oldFile.name}")
                } else {
                    w("Failed to delete old log file: ${oldFile.name}")
                }
            }
        }
    }
}
