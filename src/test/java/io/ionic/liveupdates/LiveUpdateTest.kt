/*
 * Shared harness for the LiveUpdate tests. Each test starts with no registered instances and with
 * the client aimed at the keyless StandIn. Tests register apps on the "production" channel that
 * StandIn.publish writes to, and drive sync through a Recorder while idling the main looper.
 * StandIns starts each server process once, on first use, and keeps it for the rest of the run.
 */
package io.ionic.liveupdates

import android.content.Context
import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One stand-in without a key and one that signs with the test key, shared by all tests. */
object StandIns {
    val unsigned by lazy { StandIn(null) }
    /**
     * The PEM path is handed to the server process as its key argument.
     */
    val signed by lazy { StandIn("src/test/resources/update-server-key.pem") }
}

class Recorder : SyncCallback {
    /**
     * Copy-on-write lists let assertions iterate the results without locking.
     */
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
        // Clears registrations left by earlier tests. SecureSyncTest sets its own URL in a @Before
        // of its own, which JUnit runs after this one.
        LiveUpdateManager.instances.clear()
        Client.customUrl = StandIns.unsigned.url
        LiveUpdateManager.initialize(context)
    }

    fun register(appId: String, strategy: Strategy = Strategy.DIFFERENTIAL, secure: Boolean = false) =
        LiveUpdate(appId, "production", secure, strategy).also { LiveUpdateManager.addLiveUpdateInstance(context, it) }

    /** Idles the main looper, where callbacks arrive, until the condition holds. */
    fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // check throws IllegalStateException with "Timed out" once 30 seconds pass with the
            // condition still false.
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun sync(vararg appIds: String, async: Boolean = true): Recorder {
        val recorder = Recorder()
        // The vararg ids are spread into a new array; the call returns only after onSyncComplete
        // has set complete.
        LiveUpdateManager.sync(context, arrayOf(*appIds), async, recorder)
        awaitMain { recorder.complete }
        return recorder
    }

    fun snapshotDirectory(appId: String, snapshotId: String) = File(LiveUpdateManager.getLiveUpdatesDirectory(context), "$appId/$snapshotId")

    /** The web files the app now loads, by href, without the manifest. */
    fun latestFiles(appId: String): Map<String, String> {
        val directory = LiveUpdateManager.getLatestAppDirectory(context, appId)!!
        // Keys are paths relative to the snapshot folder, such as "js/app.js". The !! above fails
        // when the app has no latest directory.
        return directory.walk().filter { it.isFile && it.name != "live-update-manifest.json" }
            .associate { it.relativeTo(directory).path to it.readText() }
    }
}
