/*
 * Tests the Log singleton by logging into a temporary folder, closing it, and comparing the log
 * file's lines with expected text. Each test calls Log.init first and Log.close last. stamped
 * turns a leading time such as 12:34:56.789 into "@ ", so lines compare whatever time they ran.
 * CloseTest instead runs LogExample's main in a child JVM and inspects the file it leaves.
 */
package ovh.devcraft.desktop.log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

// Log is a singleton that close() ends: each class runs in a JVM of its own (see pom.xml).

private fun stamped(lines: List<String>) = lines.map { it.replace(Regex("^\\d\\d:\\d\\d:\\d\\d\\.\\d{3} "), "@ ") }

class InitTest {
    @Test
    fun `init makes the folder, opens a timestamped file and logs it, with debug off`(@TempDir tmp: File) {
        val dir = File(tmp, "a/b")
        // Neither a nor b exists yet, so init has to create both levels.
        Log.init(dir.path, showDebug = false)
        Log.d("hidden")
        Log.close()
        val file = dir.listFiles()!!.single()
        assertTrue(file.name.matches(Regex("log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt")))
        // Only the startup line and the unstamped closing line appear; the debug line is filtered
        // out.
        assertEquals(listOf("@ INFO: Logger initialized. Writing to ${file.absolutePath}", "Logger closed."), stamped(file.readLines()))
    }
}

class LevelsTest {
    @Test
    fun `each level writes a timestamped line to console and file in the order logged`(@TempDir dir: File) {
        val console = ByteArrayOutputStream()
        System.setOut(PrintStream(console, true))
        // Two frames keep the expected trace short and fixed; each frame shows up as "  -> frame"
        // after both the WARN and the ERROR line.
        val error = Exception("boom").apply { stackTrace = stackTrace.copyOf(2) }
        Log.init(dir.path)
        repeat(50) { Log.i("info $it") }
        Log.d("debug")
        Log.w("warn", error)
        Log.e("error", error)
        val frames = error.stackTrace.map { "@   -> $it" }
        val file = dir.listFiles()!!.single()
        val logged = listOf("@ INFO: Logger initialized. Writing to ${file.absolutePath}") + List(50) { "@ INFO: info $it" } +
            "@ DEBUG: debug" + "@ WARN: warn" + frames + "@ ERROR: error" + frames
        // Each line reaches the disk without close(), as when the program crashes.
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds until the file matches, then asserts.
        while (stamped(file.readLines()) != logged && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(logged, stamped(file.readLines()))
        Log.close()
        assertEquals(logged + "Logger closed.", stamped(file.readLines()))
        // The console gets the same stamped lines; the last element of its split text is dropped
        // before comparing.
        assertEquals(logged, stamped(console.toString().lines().dropLast(1)))
    }
}

class CloseTest {
    @Test
    fun `close leaves the file whole when the program exits right after`(@TempDir dir: File) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child uses the same classpath with stdout discarded, and waitFor blocks until it
        // exits right after Log.close().
        ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ovh.devcraft.desktop.log.LogExampleKt", dir.path)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        val lines = dir.listFiles()!!.single().readLines()
        assertTrue(lines.first().endsWith("INFO: Logger initialized. Writing to ${dir.listFiles()!!.single().absolutePath}"))
        assertEquals("Logger closed.", lines.last())
    }
}

class PruneTest {
    @Test
    fun `init keeps 20 logs, pruneOldLogs keeps the newest n and other files, a missing folder logs an error`(@TempDir dir: File) {
        (10..31).forEach { File(dir, "log_2000-01-01_00-00-$it.txt").createNewFile() }
        File(dir, "notes.txt").createNewFile()
        Log.init(dir.path)
        val files = dir.list()!!.sorted()
        // 22 = 21 logs plus notes.txt; the new file sorts after every 2000 name and before
        // notes.txt, hence index 20.
        assertEquals(22, files.size)
        val current = files[20]
        Log.pruneOldLogs(dir, 2)
        val missing = File(dir, "missing")
        Log.pruneOldLogs(missing, 2)
        Log.close()
        // Only the newest 2 logs remain, 00-00-31 and the current one, while notes.txt is kept.
        assertEquals(listOf("log_2000-01-01_00-00-31.txt", current, "notes.txt"), dir.list()!!.sorted())
        assertTrue("ERROR: Directory does not exist or is not a directory: ${missing.absolutePath}" in File(dir, current).readText())
    }
}
