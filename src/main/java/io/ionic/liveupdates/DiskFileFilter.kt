package io.ionic.liveupdates

import java.io.File

/**
 * Filters out directories and the manifest file.
 *
 * @property updatePath The base path of the downloaded update file.
 */
internal class DiskFileFilter(
    private val updatePath: File,
) : (File) -> File? {

    /**
     * Only the manifest at the top level of the update path is excluded; manifests in subfolders
     * pass through.
     */
    override fun invoke(file: File): File? =
        if (file.isDirectory || file.path == "${updatePath.path}${File.separator}live-update-manifest.json") {
            null
        } else {
            file
        }
}
