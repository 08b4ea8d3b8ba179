package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.network.SyncCallback

/**
 * Report the result of the file download via the [SyncCallback]
 *
 * @param [callback] The user's implementation of [SyncCallback] to be informed of update progress
 * @param [downloadResult] The result of the download
 */
private fun forwardDownloadResult(callback: SyncCallback?, downloadResult: FailResult) {
    // Forwards an already built FailResult as is, so its step and message come from the download
    // code.
    callback?.onAppComplete(downloadResult)
}
