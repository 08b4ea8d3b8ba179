package io.ionic.liveupdates

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Utility for handling zip file operations.
 */
internal object ZipUtility {

    /**
     * Copy chunk size in bytes; a 10,000-byte entry is written in three reads of 4096, 4096 and
     * 1808.
     */
    private const val BUFFER_SIZE = 4096

    /**
     * Unzips a zip file to the directory containing the zip file.
     *
     * @param zipFile The zip file to unzip.
     * @return The directory containing the unzipped files.
     */
    @Throws(IOException::class)
    fun unzip(
        zipFile: File
    ): File {
        // Output goes beside the zip, e.g. "a/update.zip" unzips into "a/update".
        val unzipLocation = File(
            zipFile.parent,
            zipFile.nameWithoutExtension
        )
        if (!unzipLocation.exists()) {
            // An existing folder is reused, so files from an earlier unzip that the new archive
            // lacks remain.
            unzipLocation.mkdir()
        }

        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries()) {
                zip.getInputStream(entry).use { input ->
                    val filePath = unzipLocation.path + File.separator + entry.name
                    // Reject entries that would be written outside the target directory
                    val targetPath = File(filePath).canonicalPath
                    // Both paths are canonical so ".." segments and symlinks are resolved before
                    // comparing.
                    val rootPath = unzipLocation.canonicalPath
                    // The separator suffix stops a sibling such as "update2" from passing a prefix
                    // check against "update".
                    if (targetPath != rootPath && !targetPath.startsWith(rootPath + File.separator)) {
                        // Entries before the bad one are already written; the throw ends the unzip
                        // partway through.
                        throw IOException("Zip entry is outside of the target directory: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        // Folders that have no entry of their own are created too, as many zip
                        // tools write none.
                        File(filePath).mkdirs()
                    } else {
                        File(filePath).parentFile?.mkdirs()
                        extractFile(input, filePath)
                    }
                }
            }
        }

        return unzipLocation
    }

    @Throws(IOException::class)
    private fun extractFile(
        inputStream: InputStream,
        destinationPath: String
    ) {
        BufferedOutputStream(FileOutputStream(destinationPath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            while (inputStream.read(bytesIn).let { read = it; read != -1 }) {
                bos.write(
                    bytesIn,
                    0,
                    read
                )
            }
        }
    }
}
