/*
 * Exercises the manager's separate update steps (check, download, extract, verify, apply) instead
 * of one sync call, in both blocking and callback forms. The blocking test chains each step's
 * result into the next: the checked snapshot id goes to downloadUpdate, the returned zip goes to
 * extractUpdate, and the extracted directory goes to verifyUpdate before applyUpdate. The callback
 * test completes a CompletableFuture in each callback so the test thread can wait up to 20 seconds
 * per step. Further tests cover zips that omit folder entries and app ids that were never
 * registered.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@Suppress("DEPRECATION")
class StepByStepTest : LiveUpdateTest() {

    @Test
    fun blockingStepsUpdateTheApp() {
        // Publishes snapshot p1 with build number 1, so the check below has an update to offer.
        StandIns.unsigned.publish("steps", "p1", 1, mapOf("index.html" to "p"))
        val app = register("steps", Strategy.ZIP)
        // Without a callback the call returns its response directly, and a successful check names
        // the published snapshot.
        assertEquals("p1", LiveUpdateManager.checkForUpdate(context, "steps")!!.success!!.data.snapshot)
        // The check alone marks the update AVAILABLE, before anything is downloaded.
        assertEquals(AvailableUpdateState.AVAILABLE, app.availableUpdate)
        val zip = LiveUpdateManager.downloadUpdate(context, "steps", "p1")!!.file!!
        val directory = LiveUpdateManager.extractUpdate("steps", zip)!!
        assertTrue(LiveUpdateManager.verifyUpdate(context, "steps", directory))
        // The build string "1" matches the build number published above.
        LiveUpdateManager.applyUpdate(context, "steps", "p1", "1")
        assertEquals(AppState.UPDATED, app.appState)
        assertEquals(mapOf("index.html" to "p"), latestFiles("steps"))
    }

    @Test
    fun callbackStepsUpdateTheApp() {
        StandIns.unsigned.publish("callbacks", "k1", 1, mapOf("index.html" to "k"))
        register("callbacks", Strategy.ZIP)
        val checked = CompletableFuture<CheckResponse?>()
        // The callback form hands its result to the future, and get then blocks until it arrives.
        LiveUpdateManager.checkForUpdate(context, "callbacks") { checked.complete(it) }
        assertEquals("k1", checked.get(20, TimeUnit.SECONDS)!!.success!!.data.snapshot)
        val downloaded = CompletableFuture<DownloadResponse?>()
        LiveUpdateManager.downloadUpdate(context, "callbacks", "k1") { downloaded.complete(it) }
        val extracted = CompletableFuture<File?>()
        // Extraction can start only after the download future resolves, because it needs the
        // downloaded zip.
        LiveUpdateManager.extractUpdate("callbacks", downloaded.get(20, TimeUnit.SECONDS)!!.file!!) { extracted.complete(it) }
        assertEquals("k", File(extracted.get(20, TimeUnit.SECONDS), "index.html").readText())
    }

    @Test
    fun extractionCreatesFoldersThatTheZipDoesNotList() {
        // The archive holds only a file entry, with no entries for js/ or js/lib/.
        register("folders", Strategy.ZIP)
        val zip = File(context.cacheDir, "f1.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("js/lib/app.js"))
            it.write("f".toByteArray())
        }
        // This passes only if extraction creates the missing parent folders itself.
        assertEquals("f", File(LiveUpdateManager.extractUpdate("folders", zip)!!, "js/lib/app.js").readText())
    }

    @Test
    fun unregisteredAppsGetNothing() {
        assertNull(LiveUpdateManager.checkForUpdate(context, "nobody"))
        assertNull(LiveUpdateManager.downloadUpdate(context, "nobody", "x"))
        assertNull(LiveUpdateManager.extractUpdate("nobody", File("x.zip")))
        assertFalse(LiveUpdateManager.verifyUpdate(context, "nobody", File("x")))
        // The first element marks the start of the list, so each callback's null shows up as a
        // separate element.
        val results = mutableListOf<Any?>("none")
        LiveUpdateManager.checkForUpdate(context, "nobody") { results += it }
        LiveUpdateManager.downloadUpdate(context, "nobody", "x") { results += it }
        LiveUpdateManager.extractUpdate("nobody", File("x.zip")) { results += it }
        // The check runs right after the calls, so every callback must already have fired with
        // null by then.
        assertEquals(listOf("none", null, null, null), results)
    }
}
