/*
 * Reports a failed download to the callback with a fixed message, and sends nothing if the
 * callback is null.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

private fun reportDownloadFailed(callback: SyncCallback?, app: LiveUpdate) {
    callback?.onAppComplete(FailResult(app, FailStep.DOWNLOAD, "File download failed."))}
