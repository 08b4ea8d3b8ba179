/*
 * Drives sync into failures and checks that each one is reported with the FailStep where it
 * happened. Most tests point Client.customUrl at a local HttpServer made by server(). Its
 * check-device reply is written by hand for each app id, so the SDK receives null, malformed or
 * unreachable URLs, and a handler supplied by the test answers all other paths. Every server is
 * kept in servers and stopped after each test. The last test holds a download open with two
 * latches to show that a second sequential sync is refused and that cancelSync ends the first one.
 */
package io.ionic.liveupdates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.Client
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Answers the SDK can get from a server that the stand-in, doing its work right, never gives. */
class SyncFailureTest : LiveUpdateTest() {
    /**
     * Holds every server that server() starts, so stop() can shut all of them down after each
     * test.
     */
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        // For this HTTP server a length of -1 means the response has no body, so an empty body is
        // sent as -1 rather than 0.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * A server whose check answers each app with its data fields, BASE in them standing for its own
     * address, and whose other paths [file] answers.
     */
    private fun server(data: Map<String, String>, file: (HttpExchange) -> Unit): String {
        // Port 0 lets the system pick a free port, which is read back on the next line.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path.endsWith("check-device")) {
                // A path of the form /apps/<id>/channels/check-device splits into "", "apps",
                // "<id>", …, so index 2 holds the app id.
                val appId = exchange.requestURI.path.split("/")[2]
                // BASE is replaced with this server's own address, so download URLs point back
                // here. Every app is answered as available with build "1".
                reply(exchange, 200, ("{\"data\":{${data[appId]!!.replace("BASE", base)},\"available\":true,\"build\":\"1\",\"partial\":false,\"compatible\":true," +
                    "\"incompatibleUpdateAvailable\":false},\"meta\":{\"status\":\"200\",\"request_id\":null,\"version\":\"1\"}}").toByteArray())
            } else {
                file(exchange)
            }
        }
        // A cached pool starts a new thread when one is needed, so a handler blocked on a latch
        // does not hold up other requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        servers += server
        return base
    }

    /**
     * Builds a small valid archive with one index.html, for handlers that need the download to
     * succeed.
     */
    private fun zip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<h1>zip</h1>".toByteArray())
        }
        return bytes.toByteArray()
    }

    @Test
    fun checkFailuresAreReported() {
        val unregistered = sync("nobody")
        assertEquals(FailStep.CHECK, unregistered.failures.single().failStep)
        // Nothing is published for this app, so the check fails, and the server's message naming
        // the app and its production channel must reach failMsg.
        register("unknown")
        val serverError = sync("unknown").failures.single()
        assertEquals(FailStep.CHECK, serverError.failStep)
        assertTrue(serverError.failMsg, serverError.failMsg!!.contains("App unknown has no channel production."))
    }

    @Test
    fun downloadUnpackAndApplyFailuresAreReported() {
        // Sets up five ways for a download to fail: a null URL, a malformed URL (for both
        // strategies), a 404, and a 200 whose body is not a zip, which should fail at UNPACK.
        Client.customUrl = server(mapOf(
            "nourl" to "\"url\":null,\"snapshot\":\"n1\"",
            "badurl" to "\"url\":\"not a url\",\"snapshot\":\"u1\"",
            "badmanifesturl" to "\"url\":\"not a url\",\"snapshot\":\"u2\"",
            "missing" to "\"url\":\"BASE/missing.zip\",\"snapshot\":\"m1\"",
            "badzip" to "\"url\":\"BASE/bad.zip\",\"snapshot\":\"b1\"",
        )) { reply(it, if (it.requestURI.path == "/bad.zip") 200 else 404, "not a zip".toByteArray()) }
        // badmanifesturl is left out because it is registered with the default strategy rather
        // than ZIP.
        val appIds = arrayOf("nourl", "badurl", "missing", "badzip")
        appIds.forEach { register(it, Strategy.ZIP) }
        register("badmanifesturl")
        val failures = sync(*appIds, "badmanifesturl").failures
        assertEquals(mapOf("nourl" to FailStep.DOWNLOAD, "badurl" to FailStep.DOWNLOAD, "missing" to FailStep.DOWNLOAD, "badzip" to FailStep.UNPACK,
            "badmanifesturl" to FailStep.DOWNLOAD),
            failures.associate { it.liveUpdate.appId to it.failStep })

        // The app's data is cleared while its update downloads
        Client.customUrl = server(mapOf("cleared" to "\"url\":\"BASE/cleared.zip\",\"snapshot\":\"c1\"")) {
            // commit writes the clear before the zip is sent, so the download succeeds but the
            // app's stored data is gone by the time the update is applied.
            context.getSharedPreferences("ionic_live_updates", 0).edit().clear().commit()
            reply(it, 200, zip())
        }
        register("cleared", Strategy.ZIP)
        assertEquals(FailStep.UPDATE, sync("cleared").failures.single().failStep)
    }

    @Test
    fun sequentialSyncRefusesAnAppAlreadySyncingAndCancelEndsIt() {
        // requested signals that the download request has reached the server, and release holds
        // back its response.
        val requested = CountDownLatch(1)
        val release = CountDownLatch(1)
        Client.customUrl = server(mapOf("slow" to "\"url\":\"BASE/slow.zip\",\"snapshot\":\"s1\"")) {
            requested.countDown()
            // The timeout keeps a broken test from leaving the handler blocked for good.
            release.await(20, TimeUnit.SECONDS)
            reply(it, 200, zip())
        }
        register("slow", Strategy.ZIP)
        val first = Recorder()
        LiveUpdateManager.sync(context, arrayOf("slow"), false, first)
        // Once the download has been requested, the first sync is known to be in progress for this
        // app.
        assertTrue(requested.await(20, TimeUnit.SECONDS))
        // A second sequential sync of the same app is refused at the CHECK step.
        assertEquals(FailStep.CHECK, sync("slow", async = false).failures.single().failStep)

        // Cancelling before the response is released means the download completes only after the
        // cancel, which the first sync must report as CANCEL.
        LiveUpdateManager.cancelSync("slow")
        release.countDown()
        awaitMain { first.complete }
        assertEquals(FailStep.CANCEL, first.failures.single().failStep)
        assertEquals(AppState.CANCELED, LiveUpdateManager.getApps()["slow"]!!.appState)
    }
}
