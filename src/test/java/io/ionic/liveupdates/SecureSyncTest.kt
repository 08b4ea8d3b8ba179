package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.network.Client
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

/** The test key pair is the app developer's own: its public half is the PEM in the test assets. */
class SecureSyncTest : LiveUpdateTest() {
    private val server = StandIns.signed

    @Before
    fun useSignedServer() {
        // This runs after LiveUpdateTest.initialize, so the signed server replaces the unsigned
        // one.
        Client.customUrl = server.url
    }

    @Test
    fun signedUpdatesApply() {
        server.publish("secure-zip", "s1", 1, mapOf("index.html" to "zip", "js/app.js" to "z"))
        server.publish("secure-diff", "s1", 1, mapOf("index.html" to "diff", "js/app.js" to "d"))
        // Registering both strategies checks verification on both the zip and the differential
        // paths.
        register("secure-zip", Strategy.ZIP, secure = true)
        register("secure-diff", secure = true)
        val recorder = sync("secure-zip", "secure-diff")
        assertEquals(listOf<Any>(), recorder.failures.map { it.failMsg })
        // Both apps download. Only the zip app's files are compared here.
        assertEquals(listOf(Source.DOWNLOAD, Source.DOWNLOAD), recorder.results.map { it.source })
        assertEquals(mapOf("index.html" to "zip", "js/app.js" to "z"), latestFiles("secure-zip"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun changedExtraMissingOrUnsignedFilesFailVerification() {
        // A file of the previous snapshot, changed on the device, is copied into the next one
        server.publish("changed", "c1", 1, mapOf("index.html" to "c", "app.js" to "1"))
        register("changed", secure = true)
        // c1 is synced first so that the device has a previous snapshot to copy from.
        sync("changed")
        // c2 lists the same index.html, so the differential copies this edited file, and its
        // content no longer matches the signed manifest.
        File(snapshotDirectory("changed", "c1"), "index.html").writeText("changed")
        server.publish("changed", "c2", 2, mapOf("index.html" to "c", "app.js" to "2"))
        // A file left in the snapshot's folder that the zip's manifest does not list
        server.publish("extra", "e1", 1, mapOf("index.html" to "e"))
        register("extra", Strategy.ZIP, secure = true)
        // left.js is written into e1's folder before the sync that downloads e1.
        File(snapshotDirectory("extra", "e1"), "left.js").apply { parentFile!!.mkdirs() }.writeText("x")
        val failures = sync("changed", "extra").failures.toMutableList()
        // A bundle that lacks a file its signed manifest lists
        server.publish("missing", "m1", 1, mapOf("index.html" to "m", "app.js" to "m"))
        register("missing", Strategy.ZIP, secure = true)
        // The steps run one by one, without sync, so that a file can be deleted between unpacking
        // and verifying.
        val bundle = LiveUpdateManager.extractUpdate("missing", LiveUpdateManager.downloadUpdate(context, "missing", "m1")!!.file!!)!!
        File(bundle, "app.js").delete()
        assertFalse(LiveUpdateManager.verifyUpdate(context, "missing", bundle))
        // A manifest without signatures
        Client.customUrl = StandIns.unsigned.url
        // This server has no key, so u1's manifest carries no signatures.
        StandIns.unsigned.publish("unsigned", "u1", 1, mapOf("index.html" to "u"))
        register("unsigned", secure = true)
        failures += sync("unsigned").failures
        assertEquals(mapOf("changed" to FailStep.VERIFY, "extra" to FailStep.VERIFY, "unsigned" to FailStep.VERIFY),
            failures.associate { it.liveUpdate.appId to it.failStep })
        // The failed c2 leaves the app on c1.
        assertEquals(snapshotDirectory("changed", "c1"), LiveUpdateManager.getLatestAppDirectory(context, "changed"))
    }
}
