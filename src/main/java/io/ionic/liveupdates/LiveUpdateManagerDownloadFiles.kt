/*
 * Downloads a set of payload files concurrently and returns only the responses that failed. Each
 * file gets its own coroutine on the IO dispatcher, with its URL built from the manifest's
 * responseURL and the file's href. All files are written into appDir/tempDirPath. coroutineScope
 * returns only after every download has finished.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.Error
import io.ionic.liveupdates.data.model.network.response.ErrorResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.Client

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun downloadFilesInParallel(diffDownloadFiles: Set<PayloadFile>, downloadedManifest: ManifestResponse, instance: LiveUpdate, snapshotId: String, appDir: File, tempDirPath: String): List<DownloadResponse> {
    return coroutineScope {
        // One async per file, so an empty set yields an empty list without any request.
        diffDownloadFiles.map { file ->
            async(Dispatchers.IO) {
                try {
                    val fileURL = "${downloadedManifest.responseURL}/${file.href}"

                    Client.downloadFile(instance.appId, snapshotId, file.href, fileURL, downloadedManifest.responseQuery, File(appDir, tempDirPath))
                } catch(e: Exception) {
                    // A download that throws is reported as broken, like a response with an error.
                    DownloadResponse(ErrorResponse(Error(null, e.toString(), "Exception", null, null), null), null)
                }
            }
        }.awaitAll().filter { it.error != null }
    }
}
