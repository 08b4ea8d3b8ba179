/*
 * Runs stubs/UpdateServer.java in a child JVM and hands it a fresh temp folder. publish writes
 * snapshot files into that folder. The constructor blocks until the first output line, from which
 * it takes url, and a daemon thread then keeps every later line in requests.
 */
package io.ionic.liveupdates

import java.io.File
import java.nio.file.Files
import java.util.Collections
import kotlin.concurrent.thread

/** The update server stand-in, started as the README starts it, with the request lines it prints. */
class StandIn(key: String?) {
    val folder: File = Files.createTempDirectory("snapshots").toFile()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        // Uses the java binary of the running JVM, so the server runs on the same Java.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // listOfNotNull drops a null key, so StandIn(null) passes only the folder and "0". Stderr
        // is merged, so error output also lands in requests.
        val process = ProcessBuilder(listOfNotNull(java, "stubs/UpdateServer.java", folder.path, "0", key)).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(thread(start = false) { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        // If the first line lacks "Listening on ", substringAfter returns the whole line as url.
        url = lines.readLine().substringAfter("Listening on ")
        thread(isDaemon = true) { lines.forEachLine { requests += it } }
    }

    fun publish(appId: String, snapshotId: String, build: Int, files: Map<String, String>) {
        // The layout is <app>/production/<snapshot>/<href>. For example, publish("a", "s1", 1,
        // ...) writes a/production/s1/index.html and a/production/s1.build holding "1".
        files.forEach { (href, text) -> File(folder, "$appId/production/$snapshotId/$href").apply { parentFile!!.mkdirs() }.writeText(text) }
        File(folder, "$appId/production/$snapshotId.build").writeText("$build")
    }

    /** The files of this snapshot that the server was asked for, by href. */
    fun fetched(appId: String, snapshotId: String): Set<String> {
        val prefix = "GET /snapshots/$appId/production/$snapshotId/"
        // Iterating a synchronized list needs its lock, because the reader thread may append at
        // the same time. The line "GET /snapshots/a/production/s1/js/app.js ..." yields
        // "js/app.js".
        return synchronized(requests) { requests.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).substringBefore(" ") }.toSet() }
    }
}
