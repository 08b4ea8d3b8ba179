package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.response.DownloadResponse

/**
 * Told the result of a download, or null when the app is not registered.
 */
fun interface DownloadCallback {
    /**
     * Check for null before use, since an unregistered app gives no result.
     */
    fun onComplete(result: DownloadResponse?)
}
