/*
 * Runs whole syncs against StandIns.unsigned by publishing snapshots into its folder, then checks
 * the sync results, the files the server served, and the files on disk. The tests cover the zip
 * and differential strategies, the cache result when nothing is newer, both forms of reset,
 * last-sync timestamps, and turning logging off. The differential tests use server.fetched to
 * prove that only changed or new files are downloaded, with unchanged ones taken from the previous
 * snapshot or from bundled assets.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class SyncTest : LiveUpdateTest() {
    private val server = StandIns.unsigned

    @Test
    fun zipSyncDownloadsUnpacksAndApplies() {
        server.publish("zip", "z1", 1, mapOf("index.html" to "<h1>z1</h1>", "css/app.css" to "body{}"))
        register("zip", Strategy.ZIP)
        // The first sync of an app has nothing on disk, so the snapshot must come from a download
        // and the active path must change.
        val result = sync("zip").results.single()
        assertEquals(Source.DOWNLOAD, result.source)
        assertEquals("z1", result.snapshot!!.id)
        assertEquals("1", result.snapshot.buildId)
        assertTrue(result.activeApplicationPathChanged)
        assertEquals(mapOf("index.html" to "<h1>z1</h1>", "css/app.css" to "body{}"), latestFiles("zip"))
        // The downloaded zip, stored next to the snapshot folder with a .zip suffix, is removed
        // after unpacking.
        assertFalse(File(snapshotDirectory("zip", "z1").path + ".zip").exists())
        assertTrue(LiveUpdateManager.getLastSync(context, "zip") > 0)
    }

    @Test
    fun differentialSyncFetchesOnlyChangedFiles() {
        server.publish("diff", "d1", 1, mapOf("index.html" to "one", "js/app.js" to "a1"))
        // Registered without a strategy, this app syncs differentially, which the manifest among
        // the fetched files confirms.
        register("diff")
        assertEquals(Source.DOWNLOAD, sync("diff").results.single().source)
        // With nothing on disk, the manifest and every file are fetched.
        assertEquals(setOf("live-update-manifest.json", "index.html", "js/app.js"), server.fetched("diff", "d1"))

        server.publish("diff", "d2", 2, mapOf("index.html" to "one", "js/app.js" to "a2", "new.js" to "n"))
        assertEquals("d2", sync("diff").results.single().snapshot!!.id)
        // index.html keeps the content "one", so only the manifest, the changed js/app.js and the
        // new new.js are fetched.
        assertEquals(setOf("live-update-manifest.json", "js/app.js", "new.js"), server.fetched("diff", "d2"))
        assertEquals(mapOf("index.html" to "one", "js/app.js" to "a2", "new.js" to "n"), latestFiles("diff"))
    }

    @Test
    fun differentialSyncCopiesUnchangedFilesFromBundledAssets() {
        server.publish("bundled", "b1", 1, mapOf("index.html" to "<h1>Bundled</h1>\n", "app.js" to "b"))
        // The bundled assets must already hold index.html with this exact content, trailing
        // newline included, since it is never fetched.
        register("bundled").assetPath = "bundle"
        assertEquals(Source.DOWNLOAD, sync("bundled").results.single().source)
        assertEquals(setOf("live-update-manifest.json", "app.js"), server.fetched("bundled", "b1"))
        assertEquals(mapOf("index.html" to "<h1>Bundled</h1>\n", "app.js" to "b"), latestFiles("bundled"))
    }

    @Test
    fun differentialSyncFailsWhenAnUnchangedFileIsGone() {
        server.publish("gone", "g1", 1, mapOf("index.html" to "g", "app.js" to "1"))
        register("gone")
        sync("gone")
        // Deleting an unchanged file from g1 leaves nothing to copy when g2 reuses it, so the sync
        // must fail at COPY.
        File(snapshotDirectory("gone", "g1"), "index.html").delete()
        server.publish("gone", "g2", 2, mapOf("index.html" to "g", "app.js" to "2"))
        assertEquals(FailStep.COPY, sync("gone").failures.single().failStep)
        // Neither the final folder nor its tmp_ working folder may remain, and the app must still
        // point at g1.
        assertFalse(snapshotDirectory("gone", "g2").exists())
        assertFalse(snapshotDirectory("gone", "tmp_g2").exists())
        assertEquals(snapshotDirectory("gone", "g1"), LiveUpdateManager.getLatestAppDirectory(context, "gone"))
    }

    @Test
    fun noUpdateReportsTheCurrentSnapshotFromCache() {
        server.publish("same", "c1", 1, mapOf("index.html" to "c"))
        // An empty channel folder gives an app that exists but has no snapshot to offer.
        File(server.folder, "empty/production").mkdirs()
        register("same")
        register("empty")
        sync("same")
        // The second sync of "same" finds nothing newer, so it reports the cached c1 without
        // changing the path, while "empty" reports the cache with no snapshot.
        val results = sync("same", "empty").results.associateBy { it.liveUpdate.appId }
        assertEquals(Source.CACHE, results["same"]!!.source)
        assertEquals("c1", results["same"]!!.snapshot!!.id)
        assertFalse(results["same"]!!.activeApplicationPathChanged)
        assertEquals(Source.CACHE, results["empty"]!!.source)
        assertNull(results["empty"]!!.snapshot)
    }

    @Test
    fun resetReturnsAppsToTheirAssetsAndKeepsOrWipesTheCache() {
        server.publish("reset", "r1", 1, mapOf("index.html" to "r"))
        register("reset")
        sync("reset")

        // With true, reset sends the app back to its assets and clears its last sync, but r1 stays
        // on disk, so the next sync restores it from the cache and changes the path back.
        LiveUpdateManager.reset(context, true)
        assertNull(LiveUpdateManager.getLatestAppDirectory(context, "reset"))
        assertEquals(-1, LiveUpdateManager.getLastSync(context, "reset"))
        val cached = sync("reset").results.single()
        assertEquals(Source.CACHE, cached.source)
        assertTrue(cached.activeApplicationPathChanged)
        assertEquals(mapOf("index.html" to "r"), latestFiles("reset"))

        // Without the flag, reset deletes the snapshot folder, so the next sync has to download it
        // again.
        LiveUpdateManager.reset(context)
        assertFalse(snapshotDirectory("reset", "r1").exists())
        assertEquals(Source.DOWNLOAD, sync("reset").results.single().source)
    }

    @Test
    fun lastSyncIsPerAppAndTheOldestOfAll() {
        File(server.folder, "first/production").mkdirs()
        File(server.folder, "second/production").mkdirs()
        register("first")
        register("second")
        sync("first")
        // With no app id, -1 comes back while any registered app has not yet synced, as second has
        // not here.
        assertEquals(-1, LiveUpdateManager.getLastSync(context))
        // The pause keeps the two apps' timestamps from being equal.
        Thread.sleep(5)
        sync("second")
        val first = LiveUpdateManager.getLastSync(context, "first")
        assertTrue(first > 0 && LiveUpdateManager.getLastSync(context, "second") > first)
        // The overall value is the oldest one, which is first's.
        assertEquals(first, LiveUpdateManager.getLastSync(context))
    }

    @Test
    fun disabledLoggingSilencesTheSdk() {
        File(server.folder, "quiet/production").mkdirs()
        register("quiet")
        sync("quiet")
        assertTrue(ShadowLog.getLogsForTag(Logger.LOG_TAG).isNotEmpty())
        LiveUpdateManager.loggingEnabled(false)
        try {
            // Clearing the log first means only messages from the second sync are checked.
            ShadowLog.clear()
            sync("quiet")
            assertEquals(listOf<ShadowLog.LogItem>(), ShadowLog.getLogsForTag(Logger.LOG_TAG))
        } finally {
            // Logging is turned back on even if the assertion fails, so the setting does not carry
            // into other tests.
            LiveUpdateManager.loggingEnabled(true)
        }
    }
}
