package io.ionic.liveupdates.network

import java.io.File

/**
 * Told the unpacked directory, or null when unpacking failed.
 */
fun interface ExtractCallback {
    /**
     * Unpacking failed when this is null. Otherwise it is the directory that holds the files.
     */
    fun onComplete(result: File?)
}
