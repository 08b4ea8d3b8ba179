/*
 * Talks HTTP to the live-update service through one shared OkHttp client. It posts a device check
 * as JSON, downloads a snapshot zip, fetches and decodes a manifest, and downloads single files
 * listed in it. Every call blocks the calling thread. Failures, including thrown I/O and network
 * exceptions, come back as a response object whose error slot is filled instead of its data slot.
 * getManifest returns the final manifest URL's file name, base and query, which a caller can pass
 * back to downloadFile to fetch each file into a destination folder; paths that resolve outside
 * that folder are refused.
 */
package io.ionic.liveupdates.network

import android.content.Context
import io.ionic.liveupdates.LiveUpdateManager
import io.ionic.liveupdates.Logger
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.data.model.network.response.SuccessResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A single shared instance, so the one OkHttpClient and its connection pool are reused by all
 * requests made through it.
 */
object Client {
    private val client = OkHttpClient()
    /**
     * Decoding skips JSON keys the models do not declare, and accepts loosely formatted JSON, so
     * extra fields sent by the server do not turn a good response into a parse error.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // API endpoints
    private const val API_PROD = "https://api.ionicjs.com"
    private const val API_STAGE = "https://api-staging.ionicjs.com"

    /**
     * When non-null, replaces the production base URL for the check endpoint and the legacy
     * download endpoint. getManifest and downloadFile take full URLs from their callers and ignore
     * it.
     */
    internal var customUrl: String? = null

    /**
     * With customUrl null and appID "abc", the path "/apps/abc/channels/check-device" is appended
     * to the production base.
     */
    private fun getEndpointCheck(appID: String) = ((customUrl ?: API_PROD) + "/apps/$appID/channels/check-device")

    @Deprecated("Download URLs are provided by the API. Should no longer rely on this URL structure.")
    private fun getEndpointDownload(appID: String, snapshotID: String) = ((customUrl ?: API_PROD) + "/apps/$appID/snapshots/$snapshotID/download")

    /**
     * Makes a request to the check endpoint and returns a [CheckResponse] for the result
     *
     * @param checkRequest Contains app ID and device deploy info to be checked against API
     * @return [CheckResponse] user-friendly result based on the [checkRequest] and endpoint data.
     */
    fun checkForUpdate(checkRequest: CheckRequest): CheckResponse {
        val mediaType = "application/json; charset=utf-8".toMediaType()

        // The whole CheckRequest is serialized and sent as the JSON body of a POST.
        val jsonBody = json.encodeToString(checkRequest)
        val requestBody = jsonBody.toRequestBody(mediaType)

        val request = Request.Builder()
            .url(getEndpointCheck(checkRequest.app_id))
            .post(requestBody)
            .build()

        return try {
            // execute() runs the call synchronously, and use closes the response even if the block
            // throws.
            client.newCall(request).execute().use { response ->
                val responseCode = response.code
                // The body is read into a string exactly once, because an OkHttp response body can
                // only be consumed once. Every branch below works from this copy, so closing the
                // response right after is harmless.
                val bodyString: String? = response.body?.string()
                response.close()

                // Five outcomes are possible. A successful response with a parseable body fills
                // the success slot. An empty successful body, an unparseable successful body, or
                // an error status with or without a body each fill only the error slot.
                if (response.isSuccessful) {

                    if (bodyString == null) {
                        // The response was successful but there is no body.
                        // Return a generic error.

                        Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response was empty.")

                        CheckResponse(null, ErrorResponse(
                            Error(
                                null,
                                "Check request failed with server code $responseCode. Empty body.",
                                "Server error",
                                null,
                                null
                            ),
                            null
                        ))
                    } else {
                        // A body that is not a valid SuccessResponse is caught here. The raw body
                        // is then logged and embedded in the error message, so the server's reply
                        // is kept.
                        try {
                            // The response was successful and there is a body.
                            // Return checkResponse with body

                            CheckResponse(json.decodeFromString<SuccessResponse>(bodyString), null)
                        } catch (e: Exception) {
                            // An error occurred while trying to parse the successful response

                            Logger.error("App ID - ${checkRequest.app_id}: Check update request succeeded but the response could not be parsed.")

                            Logger.error("App ID - ${checkRequest.app_id}: Response Body: $bodyString")

                            CheckResponse(null, ErrorResponse(Error(null,
                                "Check request failed for $bodyString with response code $responseCode",
                                "Server error",
                                null,
                                null), null))
                        }
                    }
                } else {

                    // Only null counts as "no body" here. An empty string falls to the else
                    // branch, where decoding fails and the fallback at the second catch applies.
                    if (bodyString == null) {
                        // The response was not successful and there was no body providing an error.
                        // Return a generic error.

                        Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")

                        CheckResponse(null, ErrorResponse(Error(null,
                            "Check request failed with response code $responseCode",
                            "Server error",
                            null,
                            null), null))
                    } else {

                        // The response was not successful but there was a body providing an error from the API.

                        Logger.error("App ID - ${checkRequest.app_id}: Check update request failed with response code $responseCode")

                        Logger.error("App ID - ${checkRequest.app_id}: Error Response Body: $bodyString")

                        try {
                            // The server's own error JSON is preferred. It is passed through as
                            // the ErrorResponse when it matches that shape.
                            CheckResponse(null, json.decodeFromString<ErrorResponse>(bodyString))
                        } catch (e: Exception) {
                            CheckResponse(null, ErrorResponse(Error(null,
                                "Check request failed for $bodyString with response code $responseCode",
                                "Server error",
                                null,
                                null), null))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An unexpected exception occurred during network request

            CheckResponse(null, ErrorResponse(Error(null, e.toString(), "Exception", null, null), null))
        }
    }

    /**
     * Downloads a snapshot from the snapshot endpoint and returns a [DownloadResponse] for the result.
     * Snapshot data is saved to filesystem.
     *
     * @param context Application context to save files to
     * @param appId Application ID
     * @param snapshotID ID of snapshot to be downloaded
     * @return [DownloadResponse] user-friendly result based on [snapshotID] and endpoint data.
     */
    @Deprecated(message = "Newer download method uses URL provided by the API.",
        replaceWith = ReplaceWith("downloadUpdate(context, appId, snapshotID, downloadURL)"),
        level = DeprecationLevel.WARNING)
    /**
     * Builds the legacy per-snapshot URL from appId and snapshotID and delegates to the
     * four-argument overload, so both share the same saving and error handling.
     */
    fun downloadUpdate(context: Context, appId: String, snapshotID: String): DownloadResponse {

        return downloadUpdate(context, appId, snapshotID, getEndpointDownload(appId, snapshotID))
    }

    /**
     * Streams the body from downloadURL into "<snapshotId>.zip" under the app's folder and returns
     * that File on success. A non-success status is turned into an ErrorResponse the same way the
     * check call does it.
     */
    fun downloadUpdate(context: Context, appId: String, snapshotId: String, downloadURL: String): DownloadResponse {

        // The zip is written to a per-app subfolder of the live-updates directory. If that folder
        // does not exist, FileOutputStream throws an IOException, which the catch below returns as
        // an error.
        val downloadLocation = File(LiveUpdateManager.getLiveUpdatesDirectory(context), appId)

        return try {
            val request = Request.Builder()
                .url(downloadURL)
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {

                        val body = response.body

                        // byteStream() is skipped when the body is null. Then input is null,
                        // nothing is written, and only the logging is skipped.
                        body?.byteStream().use { input ->
                            if (input != null) {
                                FileOutputStream(File(downloadLocation, "$snapshotId.zip")).use { output ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    // read returns the number of bytes filled, or -1 at end of
                                    // stream. Only that count is written, because the last read
                                    // usually fills part of the buffer. For example, 20000 bytes
                                    // with the 8192-byte default buffer are copied as 8192, 8192
                                    // and 3616 bytes, then -1 ends the loop.
                                    do {
                                        val bytesRead = input.read(buffer)
                                        if (bytesRead == -1) break;
                                        output.write(buffer, 0, bytesRead)
                                    } while (true)
                                    output.close()
                                }
                                input.close()
                                Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: Snapshot zip downloaded.")
                            }
                        }
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving download failed.")
                        Logger.error(e.stackTraceToString())

                        // use is inline, so this return leaves downloadUpdate directly while use
                        // still closes the response.
                        return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
                    }

                    // The returned File is built from the same folder and name as the one written
                    // above.
                    DownloadResponse(null, File(downloadLocation, "$snapshotId.zip"))

                } else {
                    val responseCode = response.code
                    val bodyString: String? = response.body?.string()
                    response.close()

                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download update request failed with response code $responseCode.")

                    // Unlike checkForUpdate, an empty body counts as no body here, so it gets the
                    // generic message with the status code rather than a failed decode.
                    if (bodyString.isNullOrEmpty()) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")

                        DownloadResponse(ErrorResponse(Error(null,
                            "Download response not successful but no error body provided. Response code $responseCode",
                            "Server Error",
                            null,
                            null), null),
                            null)
                    } else {

                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $bodyString")
                        try {
                            // If the body decodes as ErrorResponse it is returned as-is. Otherwise
                            // the catch wraps the app ID, snapshot ID, code and raw body into a
                            // synthetic Error.
                            DownloadResponse(json.decodeFromString<ErrorResponse>(bodyString), null)
                        } catch (e: Exception) {
                            DownloadResponse(ErrorResponse(Error(null,
                                "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $bodyString",
                                "Server error",
                                null,
                                null), null),
                                null)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An unexpected exception occurred during network request
            DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
        }
    }

    /**
     * GETs the manifest JSON from downloadURL. On success it returns the decoded payload together
     * with the file name, base URL and query of the URL that actually answered. All other
     * arguments stay null when the error slot is filled.
     */
    fun getManifest(appId: String, snapshotId: String, downloadURL: String): ManifestResponse {

        return try {
            val request = Request.Builder()
                .url(downloadURL)
                .build()
            // OkHttp follows redirects by default, and response.request is the final request, so
            // the values derived below describe the redirect target rather than downloadURL
            // itself.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val responseCode = response.code
                    val bodyString: String? = response.body?.string()
                    response.close()

                    Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Manifest download request failed with response code $responseCode.")

                    if (bodyString.isNullOrEmpty()) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: No Error Response Body.")

                        ManifestResponse(ErrorResponse(Error(null,
                            "Manifest response not successful but no error body provided. Response code $responseCode",
                            "Server Error",
                            null,
                            null), null),
                            null,
                            null,
                            null,
                            null)
                    } else {

                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $bodyString")
                        try {
                            ManifestResponse(json.decodeFromString<ErrorResponse>(bodyString),
                                null,
                                null,
                                null,
                                null)
                        } catch (e: Exception) {
                            ManifestResponse(ErrorResponse(Error(null,
                                "Manifest download request failed for app $appId snapshot $snapshotId with response code $responseCode. Body: $bodyString",
                                "Server error",
                                null,
                                null), null),
                                null,
                                null,
                                null,
                                null)
                        }
                    }
                } else {
                    // Only IOException is caught here. A body that fails to decode as Manifest
                    // throws a serialization exception instead, which reaches the outer catch and
                    // becomes an "Exception" error.
                    try {

                        val bodyString: String? = response.body?.string()
                        response.close()

                        if (!bodyString.isNullOrEmpty()) {

                            // For a final URL ending in "/a/b/manifest.json?sig=x", the third
                            // argument is "manifest.json", the fourth is the URL up to "/a/b", and
                            // the fifth is "sig=x". The query is null when the URL has none.
                            val manifest: Manifest = json.decodeFromString(bodyString)
                            // Manifest file name and the snapshot base path are taken from the final request URL
                            ManifestResponse(null,
                                manifest.decodedPayload,
                                response.request.url.toUrl().toString().substringBefore("?").substringAfterLast("/"),
                                response.request.url.toUrl().toString().substringBefore("?").substringBeforeLast("/"),
                                response.request.url.query)
                        } else {
                            // An empty successful body yields a response with every slot null, so
                            // callers see neither an error nor a payload.
                            ManifestResponse(null, null, null, null, null)
                        }
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving manifest failed.")
                        Logger.error(e.stackTraceToString())

                        ManifestResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null, null, null, null)
                    }
                }
            }
        } catch (e: Exception) {
            // An unexpected exception occurred during network request
            ManifestResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null, null, null, null)
        }
    }

    /**
     * Downloads one file to destination/path and returns that File on success. downloadURL is used
     * as given, with the optional query appended. Errors are mapped like the other downloads, but
     * a failure with an empty body is returned without being logged.
     */
    fun downloadFile(appId: String,
                     snapshotId: String,
                     path: String,
                     downloadURL: String,
                     query: String?,
                     destination: File): DownloadResponse {

        // A query of "sig=x" makes the request URL downloadURL + "?sig=x". A null or empty query
        // adds nothing.
        val urlQuery: String = if (query.isNullOrEmpty()) "" else "?$query"
        val request = Request.Builder()
            .url(downloadURL + urlQuery)
            .build()

        Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path download starting.")

        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    try {

                        val body = response.body

                        body?.byteStream().use { input ->
                            if (input != null) {
                                // resolveWithin throws an IOException for a path that escapes
                                // destination. That lands in the catch below, so nothing is
                                // written and an error response is returned.
                                val file = resolveWithin(destination, path)
                                // An existing file is deleted before being rewritten. Otherwise
                                // missing parent folders are created; for example, path
                                // "js/app.js" creates destination/js first.
                                if (file.exists()) {
                                    file.delete()
                                } else {
                                    val parentDir = File(destination, path).parent
                                    if (parentDir != null) {
                                        File(parentDir).mkdirs()
                                    }
                                }
                                FileOutputStream(File(destination, path)).use { output ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                    do {
                                        val bytesRead = input.read(buffer)
                                        if (bytesRead == -1) break;
                                        output.write(buffer, 0, bytesRead)
                                    } while (true)
                                    output.close()
                                }
                                input.close()
                                Logger.debug("App ID - $appId, Snapshot ID - $snapshotId: File $path downloaded.")
                            }
                        }
                        // The response is also closed by the surrounding use, so closing it here
                        // only releases it earlier.
                        response.close()
                    } catch (e: IOException) {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Saving file $path failed.")
                        Logger.error(e.stackTraceToString())

                        return DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
                    }

                    // Reached only when the copy did not throw. The File returned is the one that
                    // was written.
                    DownloadResponse(null, File(destination, path))

                } else {
                    val responseCode = response.code
                    val bodyString: String? = response.body?.string()
                    response.close()

                    // The generic message here omits the status code, unlike the snapshot and
                    // manifest paths.
                    if (bodyString.isNullOrEmpty()) {

                        DownloadResponse(ErrorResponse(Error(null,
                            "Download response not successful but no error body provided.",
                            "Server Error",
                            null,
                            null), null),
                            null)
                    } else {
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Download file $path request failed with response code $responseCode.")
                        Logger.error("App ID - $appId, Snapshot ID - $snapshotId: Error Response Body: $bodyString")
                        try {
                            DownloadResponse(json.decodeFromString<ErrorResponse>(bodyString), null)
                        } catch (e: Exception) {
                            DownloadResponse(ErrorResponse(Error(null,
                                "Download request failed for $appId snapshot $snapshotId with response code $responseCode. Body: $bodyString",
                                "Server error",
                                null,
                                null), null),
                                null)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An unexpected exception occurred during network request
            DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
        }
    }

    /**
     * Checks that path stays inside base after resolving "..", "." and symbolic links through
     * canonical paths. If it does, the method returns the plain File(base, path); otherwise it
     * throws IOException.
     */
    private fun resolveWithin(base: File, path: String): File {
        val baseDir = base.canonicalFile
        val target = File(base, path).canonicalFile
        // The separator is appended so that a sibling folder sharing a prefix does not pass. With
        // base "/data/lu", a path "../lu2/x" becomes "/data/lu2/x", which does not start with
        // "/data/lu/". A path that resolves to base itself, such as "." or "", is also rejected.
        if (!target.path.startsWith(baseDir.path + File.separator)) {
            throw IOException("File $path resolves outside of the destination directory.")
        }
        // The non-canonical File is returned. This keeps the caller's relative form, while the
        // containment check has already been made against the canonical one.
        return File(base, path)
    }

}
