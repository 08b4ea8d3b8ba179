/*
 * Fills the temp directory under appDir with unchanged manifest files taken from the app's bundled
 * assets, and returns the files that failed. Each file is read from the asset manager and written
 * in its own IO coroutine. Before any asset is opened, the target path is checked to stay inside
 * the temp directory. Failures are logged and gathered in a synchronized list, which is returned
 * after all copies finish.
 */
package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

//Copies all files in the manifest that are unchanged from the app's bundled assets; returns the ones that failed
suspend fun copyFilesFromAssets(diffCopyFiles: Set<PayloadFile>, appDir: File, tempDirPath: String, originalAssetsPath: String, context: Context): List<PayloadFile> = coroutineScope {
    // Filled from several IO threads at once
    val failedFiles = Collections.synchronizedList(mutableListOf<PayloadFile>())
    val deferredFiles = diffCopyFiles.map { file ->
        async(Dispatchers.IO) {
            val targetFile = File(appDir, "$tempDirPath${File.separator}${file.href}")
            Logger.debug("Copying existing web file from asset path ${originalAssetsPath}${File.separator}${file.href} to ${
                targetFile.absolutePath
            }")
            try {
                // Only the target is checked here, because the source is an asset name read
                // through the asset manager, not a filesystem path.
                requireInsideDir(File(appDir, tempDirPath), targetFile)
                context.assets.open("$originalAssetsPath${File.separator}${file.href}").use { fileInputStream ->
                    targetFile.parentFile?.mkdirs()
                    // If the file already exists, this returns false without failing, and the
                    // FileOutputStream below truncates it before writing.
                    targetFile.createNewFile()
                    FileOutputStream(targetFile).use {
                        fileInputStream.copyTo(it)
                    }
                }
            } catch (e: Exception) {
                failedFiles.add(file)
                Logger.error("Copy error for file ${file.href}")
                Logger.error(e.toString())
            }
        }
    }
    deferredFiles.awaitAll()
    failedFiles
}

private fun requireInsideDir(baseDir: File, target: File): File {
    val basePath = baseDir.canonicalPath
    val targetPath = target.canonicalPath
    // For example, base /d/tmp accepts /d/tmp/a.js but rejects /d/tmp2/a.js and /d/tmp itself.
    if (!targetPath.startsWith(basePath + File.separator)) {
        throw IOException("File path is outside of directory: ${target.path}")
    }
    return target
}
