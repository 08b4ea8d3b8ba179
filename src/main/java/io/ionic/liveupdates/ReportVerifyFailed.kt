package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Report the result of verification via the [SyncCallback]
 *
 * @param [callback] The user's implementation of [SyncCallback] to be informed of update progress
 * @param [app] The app currently being updated
 */
private fun reportVerifyFailed(callback: SyncCallback?, app: LiveUpdate) {
    // Sends FailStep.VERIFY with a fixed message, giving the caller no detail on which check
    // failed.
    callback?.onAppComplete(FailResult(app, FailStep.VERIFY, "Secure Live Update Verification failed."))
}
