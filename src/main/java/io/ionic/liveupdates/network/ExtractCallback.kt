package io.ionic.liveupdates.network

import java.io.File

/**
 * Told the unpacked directory, or null when unpacking failed.
 */
interface ExtractCallback {
    fun onComplete(result: File?)
}
