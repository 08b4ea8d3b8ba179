/*
 * Copies each manifest file that is unchanged since the current live update from that update's
 * directory into a temp directory under appDir, and returns the files that could not be copied.
 * Each file gets its own coroutine on the IO dispatcher. Both paths are checked by
 * requireInsideDir before copying. Errors are caught per file, logged and collected, and the list
 * is returned only after every copy has finished.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.PayloadFile
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

//Copies all files in the manifest that are unchanged from the previous live update; returns the ones that failed
suspend fun copyFiles(diffCopyFiles: Set<PayloadFile>, currentLiveUpdateDir: File, appDir: File, tempDirPath: String): List<PayloadFile> = coroutineScope {
    // Filled from several IO threads at once
    val failedFiles = Collections.synchronizedList(mutableListOf<PayloadFile>())
    // Each copy catches its own exception, so one failing file is recorded without cancelling the
    // copies that run beside it.
    val deferredFiles = diffCopyFiles.map { file ->
        async(Dispatchers.IO) {
            Logger.debug("Copying existing web file from ${currentLiveUpdateDir.path}${File.separator}${file.href} to ${
                File(appDir, "$tempDirPath${File.separator}${file.href}").absolutePath
            }")
            try {
                val sourceFile = requireInsideDir(
                    currentLiveUpdateDir,
                    File("${currentLiveUpdateDir.path}${File.separator}${file.href}")
                )
                val targetFile = requireInsideDir(
                    File(appDir, tempDirPath),
                    File(appDir, "$tempDirPath${File.separator}${file.href}")
                )
                // Overwrite is true, so a file already present in the temp directory is replaced;
                // copyTo also creates any missing parent directories.
                sourceFile.copyTo(targetFile, true)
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

/**
 * Both paths are canonicalized first, so a href such as "../x.js" under base /d/tmp resolves to
 * /d/x.js and is rejected.
 */
private fun requireInsideDir(baseDir: File, target: File): File {
    val basePath = baseDir.canonicalPath
    val targetPath = target.canonicalPath
    // The appended separator stops a sibling such as /d/tmp2 from matching /d/tmp, and it also
    // rejects the base directory itself.
    if (!targetPath.startsWith(basePath + File.separator)) {
        throw IOException("File path is outside of directory: ${target.path}")
    }
    return target
}
