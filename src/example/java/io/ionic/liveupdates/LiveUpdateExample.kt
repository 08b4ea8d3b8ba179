/*
 * Registers one app against a StandIn server, publishes two snapshots of it one after the other,
 * and syncs after each. It prints every per-app outcome, the files the app would then load, and at
 * the end the request lines the server logged. sync blocks by idling the main looper until
 * onSyncComplete sets a local flag. Client.customUrl is pointed at the server before the manager
 * is initialized.
 */
package io.ionic.liveupdates

import android.content.Context
import android.os.Looper
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.SyncCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's example: what a host app does to keep its web app up to date, run on Robolectric against the
 * update server stand-in, which it starts on a folder it writes two snapshots to. It prints what it sees.
 *
 * Run: mvn test -Dtest=LiveUpdateExample
 */
@RunWith(RobolectricTestRunner::class)
class LiveUpdateExample {

    @Test
    fun run() {
        val server = StandIn(null)
        // Set before initialize and the syncs below, so that this server answers them.
        Client.customUrl = server.url
        val context = RuntimeEnvironment.getApplication()

        // The manager is initialized before an instance is added, the same order the tests' setup
        // uses.
        LiveUpdateManager.initialize(context)
        LiveUpdateManager.addLiveUpdateInstance(context, LiveUpdate("example-app", "production"))

        // Between the two snapshots the build goes from 1 to 2 and only index.html changes, so the
        // second sync finds a newer snapshot with one edited file.
        server.publish("example-app", "snapshot-1", 1, mapOf("index.html" to "<h1>Version 1</h1>", "js/app.js" to "console.log('app')"))
        sync(context)
        server.publish("example-app", "snapshot-2", 2, mapOf("index.html" to "<h1>Version 2</h1>", "js/app.js" to "console.log('app')"))
        sync(context)
        println("Requests the update server answered:")
        server.requests.forEach { println("  $it") }
    }

    /**
     * Each call makes a new callback, and its onSyncComplete ends the wait below.
     */
    private fun sync(context: Context) {
        var complete = false
        LiveUpdateManager.sync(context, "example-app", object : SyncCallback {
            // The two overloads are told apart by parameter type: this one gets failures and the
            // next one gets successes.
            override fun onAppComplete(failResult: FailResult) {
                println("${failResult.liveUpdate.appId} failed at ${failResult.failStep}: ${failResult.failMsg}")
            }

            override fun onAppComplete(syncResult: SyncResult) {
                // snapshot is nullable in SyncResult, hence the safe calls.
                println("${syncResult.liveUpdate.appId} synced snapshot ${syncResult.snapshot?.id} " +
                    "(build ${syncResult.snapshot?.buildId}) from ${syncResult.source}")
            }

            override fun onSyncComplete() {
                complete = true
                println("Sync complete")
            }
        })
        // Callbacks arrive on the main looper
        val deadline = System.currentTimeMillis() + 30_000
        // After 30 seconds the loop stops without an error and the listing below still runs.
        while (!complete && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // When the manager reports no latest directory, no files are listed.
        val directory = LiveUpdateManager.getLatestAppDirectory(context, "example-app") ?: return
        println("Files in ${directory.path}:")
        // Prints each file's path relative to the snapshot folder and its text, for example
        // "js/app.js: console.log('app')".
        directory.walk().filter { it.isFile }.forEach { println("  ${it.relativeTo(directory)}: ${it.readText()}") }
    }
}
