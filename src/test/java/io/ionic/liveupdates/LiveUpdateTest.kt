package io.ionic.liveupdates

import android.content.Context
import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update server stand-in, started as the README starts it, with the request lines it prints. */
class StandIn(key: String?) {
    val folder: File = Files.createTempDirectory("snapshots").toFile()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOfNotNull(java, "stubs/UpdateServer.java", folder.path, "0", key)).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(thread(start = false) { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        url = lines.readLine().substringAfter("Listening on ")
        thread(isDaemon = true) { lines.forEachLine { requests += it } }
    }

    fun publish(appId: String, snapshotId: String, build: Int, files: Map<String, String>) {
        files.forEach { (href, text) -> File(folder, "$appId/production/$snapshotId/$href").apply { parentFile!!.mkdirs() }.writeText(text) }
        File(folder, "$appId/production/$snapshotId.build").writeText("$build")
    }

    /** The files of this snapshot that the server was asked for, by href. */
    fun fetched(appId: String, snapshotId: String): Set<String> {
        val prefix = "GET /snapshots/$appId/production/$snapshotId/"
        return synchronized(requests) { requests.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).substringBefore(" ") }.toSet() }
    }

    companion object {
        val unsigned by lazy { StandIn(null) }
        val signed by lazy { StandIn("src/test/resources/update-server-key.pem") }
    }
}

class Recorder : SyncCallback {
    val failures = CopyOnWriteArrayList<FailResult>()
    val results = CopyOnWriteArrayList<SyncResult>()
    var complete = false

    override fun onAppComplete(failResult: FailResult) {
        failures += failResult
    }

    override fun onAppComplete(syncResult: SyncResult) {
        results += syncResult
    }

    override fun onSyncComplete() {
        complete = true
    }
}

/** A host app's use of LiveUpdateManager, on Robolectric, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class LiveUpdateTest {
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun initialize() {
        LiveUpdateManager.instances.clear()
        Client.customUrl = StandIn.unsigned.url
        LiveUpdateManager.initialize(context)
    }

    fun register(appId: String, strategy: Strategy = Strategy.DIFFERENTIAL, secure: Boolean = false) =
        LiveUpdate(appId, "production", secure, strategy).also { LiveUpdateManager.addLiveUpdateInstance(context, it) }

    /** Idles the main looper, where callbacks arrive, until the condition holds. */
    fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun sync(vararg appIds: String, async: Boolean = true): Recorder {
        val recorder = Recorder()
        LiveUpdateManager.sync(context, arrayOf(*appIds), async, recorder)
        awaitMain { recorder.complete }
        return recorder
    }

    fun snapshotDirectory(appId: String, snapshotId: String) = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "$appId/$snapshotId")

    /** The web files the app now loads, by href, without the manifest. */
    fun latestFiles(appId: String): Map<String, String> {
        val directory = LiveUpdateManager.getLatestAppDirectory(context, appId)!!
        return directory.walk().filter { it.isFile && it.name != "live-update-manifest.json" }
            .associate { it.relativeTo(directory).path to it.readText() }
    }
}
