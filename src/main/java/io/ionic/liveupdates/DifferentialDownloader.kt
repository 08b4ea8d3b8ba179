/*
 * A thin facade over top-level functions of this package. Each member forwards its arguments
 * unchanged and returns their result: run goes to downloadDifferentials, downloadFiles to
 * downloadFilesInParallel, and the two copy members go to the package functions of their own
 * names.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import java.io.File

/**
 * The steps of a differential update, as LiveUpdateManager calls them.
 */
internal object DifferentialDownloader {
    suspend fun run(instance: LiveUpdate, snapshotId: String, downloadURL: String, context: Context): FailResult? =
        downloadDifferentials(instance, snapshotId, downloadURL, context)

    suspend fun downloadFiles(diffDownloadFiles: Set<PayloadFile>, downloadedManifest: ManifestResponse, instance: LiveUpdate, snapshotId: String, appDir: File, tempDirPath: String): List<DownloadResponse> =
        downloadFilesInParallel(diffDownloadFiles, downloadedManifest, instance, snapshotId, appDir, tempDirPath)

    /**
     * Fully qualified because an unqualified copyFiles inside this object would resolve to this
     * member and call itself without end. The same holds for copyFilesFromAssets below.
     */
    suspend fun copyFiles(diffCopyFiles: Set<PayloadFile>, currentLiveUpdateDir: File, appDir: File, tempDirPath: String): List<PayloadFile> =
        io.ionic.liveupdates.copyFiles(diffCopyFiles, currentLiveUpdateDir, appDir, tempDirPath)

    suspend fun copyFilesFromAssets(diffCopyFiles: Set<PayloadFile>, appDir: File, tempDirPath: String, originalAssetsPath: String, context: Context): List<PayloadFile> =
        io.ionic.liveupdates.copyFilesFromAssets(diffCopyFiles, appDir, tempDirPath, originalAssetsPath, context)
}
