/*
 * Downloads a snapshot's files into a temporary directory named after the snapshot and, only when
 * every step succeeds, renames it to the snapshot id. It fetches the snapshot manifest from
 * Client, then compares its file list with a previous manifest so that only new files are
 * downloaded and unchanged ones are copied. The previous manifest comes from the newest live
 * update directory on disk or from the bundled assets, and with neither it downloads every file.
 * Progress is published through instance.appState. Any failure deletes the temporary directory and
 * returns a FailResult naming the step, while success returns null.
 */
package io.ionic.liveupdates

import android.content.Context

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.network.Client

import java.io.File
import java.io.InputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

/**
 * State is set to DOWNLOADING before any network call, so the early failure returns below leave it
 * at DOWNLOADING.
 */
suspend fun downloadDifferentials(instance: LiveUpdate, snapshotId: String, downloadURL: String, context: Context): FailResult? {
    instance.appState = AppState.DOWNLOADING
    Logger.debug("Differential download process started")

    val manifest = Client.getManifest(instance.appId, snapshotId, downloadURL)
    // The error is checked first so an error response is reported with its type and message rather
    // than as a missing file list.
    if(manifest.error != null)  {
        return FailResult(instance, FailStep.DOWNLOAD,"${manifest.error.error.type}: ${manifest.error.error.message}. File download failed.")
    }

    // An empty file list is treated as a failure, not as an empty successful update.
    if(manifest.files == null || manifest.files.isEmpty())
        return FailResult(instance, FailStep.DOWNLOAD,"Manifest from Appflow does not contain any files to download. File download failed.")

    // Both values are required because the manifest URL and every payload file URL are built as
    // responseURL + "/" + href.
    if(manifest.responseURL == null || manifest.manifestHref == null)
        return FailResult(instance, FailStep.DOWNLOAD,"Manifest from Appflow does not contain a valid responseURL or manifestHref. File download failed.")

    val appDir = File(LiveUpdateManager.getLiveUpdatesDirectory(context), instance.appId)

    // For snapshotId "abc" the work happens in appDir/tmp_abc, which is renamed to appDir/abc at
    // the end of a successful branch.
    val tempDirPath = "tmp_${snapshotId}"
    val tempSnapshotDir = LiveUpdateManager.setupSnapshotDirectory(context, instance.appId, tempDirPath)
    val manifestURL = "${manifest.responseURL}/${manifest.manifestHref}"
    // The manifest file is stored in the temporary directory along with the payload files.
    Client.downloadFile(instance.appId, snapshotId, manifest.manifestHref, manifestURL, manifest.responseQuery, File(appDir, tempDirPath))

    // decide on diff or full download
    val latestAppDirectory = LiveUpdateManager.getLatestAppDirectory(context, instance.appId)

    // Branch choice: a previous directory containing live-update-manifest.json diffs from disk, no
    // previous directory plus a manifest in the assets diffs from the assets, and anything else
    // downloads in full. A previous directory that lacks the manifest therefore takes the full
    // download even if the assets contain one, because the asset branch requires
    // latestAppDirectory to be null.
    if(latestAppDirectory != null && File(latestAppDirectory.path + File.separator + "live-update-manifest.json").exists()) {
        Logger.debug("Attempting differential update from a previous live update $latestAppDirectory")
        // Differential Live Update
        // We found a possible previous live update to diff from, open the previous manifest
        val diffDownloadFiles: Set<PayloadFile>
        val diffCopyFiles: Set<PayloadFile>
        try {
            val file = File(latestAppDirectory.path + File.separator + "live-update-manifest.json")
            val json = file.readText()
            val previousManifest = Json.decodeFromString(Manifest.serializer(), json)
            // Example: new files {a, b, c} and previous files {b, c, d} give downloads {a} and
            // copies {b, c}, while d is left out. Matching uses PayloadFile equality, so an entry
            // that differs in any compared field counts as new.
            diffDownloadFiles = manifest.files.toSet() - previousManifest.decodedPayload.toSet()
            diffCopyFiles = previousManifest.decodedPayload.toSet() intersect manifest.files.toSet()
        } catch (error: Exception) {
            tempSnapshotDir.deleteRecursively()
            Logger.error("Problem opening or deserializing the previous live update manifest")
            Logger.error(error.toString())
            return FailResult(instance, FailStep.DOWNLOAD,"Live update manifest path broken or file malformed. File download failed.")
        }

        // A non-empty result lists the files that failed, and its size goes into the failure
        // message.
        val brokenFilesWhileDownloading = LiveUpdateManager.downloadFiles(diffDownloadFiles, instance, snapshotId, manifest, appDir, tempDirPath)
        if (brokenFilesWhileDownloading.isNotEmpty()) {
            Logger.error("Problems downloading files for ")
            Logger.error(brokenFilesWhileDownloading.toString())
            tempSnapshotDir.deleteRecursively()
            return FailResult(instance, FailStep.DOWNLOAD,"${brokenFilesWhileDownloading.size} file(s) were unable to be downloaded. File download failed.")
        } else {
            // DOWNLOADED is replaced by COPYING right after, so it is only briefly visible.
            instance.appState = AppState.DOWNLOADED
        }

        instance.appState = AppState.COPYING
        // Copying runs after the downloads, so a failed download never starts a copy. Unchanged
        // files come from the previous snapshot directory into the temporary one.
        val brokenFilesWhileCopying = LiveUpdateManager.copyFiles(diffCopyFiles, latestAppDirectory, appDir, tempDirPath)
        if(brokenFilesWhileCopying.isNotEmpty()) {
            tempSnapshotDir.deleteRecursively()
            return FailResult(instance,FailStep.COPY,"${brokenFilesWhileCopying.size} file(s) were unable to be copied. File copy failed.")
        }

        // The rename comes last so that appDir/snapshotId is created only once downloaded and
        // copied files are both in place.
        tempSnapshotDir.renameTo(File(appDir, snapshotId))
        Logger.debug("Differential update from a previous live update was successful")
        instance.appState = AppState.COPIED
        return null
    } else if(latestAppDirectory == null && !instance.assetPath.isNullOrEmpty() && context.assets.list(instance.assetPath as String)?.contains("live-update-manifest.json") == true) {
        Logger.debug("Attempting differential update from bundled web assets")
        // We found that the user has included the manifest in their assets, use that to attempt a diff live update
        val diffDownloadFiles: Set<PayloadFile>
        val diffCopyFiles: Set<PayloadFile>
        try {
            val inputStream: InputStream = context.assets.open("${instance.assetPath}${File.separator}live-update-manifest.json")
            // use closes the asset stream once parsing finishes, whether or not it throws.
            val previousManifest = inputStream.use { Json.decodeFromStream<Manifest>(it) }
            diffDownloadFiles = manifest.files.toSet() - previousManifest.decodedPayload.toSet()
            diffCopyFiles = previousManifest.decodedPayload.toSet() intersect manifest.files.toSet()
        } catch (error: Exception) {
            tempSnapshotDir.deleteRecursively()
            Logger.error("Problem opening or deserializing the bundled web assets live update manifest")
            Logger.error(error.toString())
            return FailResult(instance, FailStep.DOWNLOAD,"Live update manifest path broken or file malformed. File download failed.")
        }

        val brokenFilesWhileDownloading = LiveUpdateManager.downloadFiles(diffDownloadFiles, instance, snapshotId, manifest, appDir, tempDirPath)
        if (brokenFilesWhileDownloading.isNotEmpty()) {
            Logger.error("Problems downloading files for ")
            Logger.error(brokenFilesWhileDownloading.toString())
            tempSnapshotDir.deleteRecursively()
            return FailResult(instance, FailStep.DOWNLOAD,"${brokenFilesWhileDownloading.size} file(s) were unable to be downloaded. File download failed.")
        } else {
            instance.appState = AppState.DOWNLOADED
        }

        instance.appState = AppState.COPYING
        // Same copy step as the disk branch, but the unchanged files are read from the app's
        // assets under assetPath.
        val brokenFilesWhileCopying = LiveUpdateManager.copyFilesFromAssets(context, diffCopyFiles, instance.assetPath as String, appDir, tempDirPath)
        if(brokenFilesWhileCopying.isNotEmpty()) {
            tempSnapshotDir.deleteRecursively()
            return FailResult(instance,FailStep.COPY,"${brokenFilesWhileCopying.size} file(s) were unable to be copied. File copy failed.")
        }

        tempSnapshotDir.renameTo(File(appDir, snapshotId))
        Logger.debug("Differential update from bundled web assets was successful")
        instance.appState = AppState.COPIED
        return null
    } else {
        Logger.debug("Attempting a full download using differential live updates")
        // Full Live Update
        // No previous live update to diff from, download all files
        val brokenFilesWhileDownloading = LiveUpdateManager.downloadFiles(manifest.files.toSet(), instance, snapshotId, manifest, appDir, tempDirPath)
        if (brokenFilesWhileDownloading.isNotEmpty()) {
            Logger.error("Problems downloading files for ")
            Logger.error(brokenFilesWhileDownloading.toString())
            tempSnapshotDir.deleteRecursively()
            return FailResult(instance, FailStep.DOWNLOAD,"${brokenFilesWhileDownloading.size} file(s) were unable to be downloaded. File download failed.")
        }

        tempSnapshotDir.renameTo(File(appDir, snapshotId))
        Logger.debug("Full download using differential live updates was successful")
        instance.appState = AppState.DOWNLOADED

        return null
    }
}
