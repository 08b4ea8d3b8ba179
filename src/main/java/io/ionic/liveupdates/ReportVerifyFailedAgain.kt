package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Report a failed verification via the [SyncCallback]
 *
 * @param [callback] The user's implementation of [SyncCallback] to be informed of update progress
 * @param [app] The app currently being updated
 */
private fun reportVerifyFailedAgain(callback: SyncCallback?, app: LiveUpdate) {
    // Builds the same VERIFY result as reportVerifyFailed, so callers cannot tell which path
    // reported it.
    callback?.onAppComplete(FailResult(app, FailStep.VERIFY, "Secure Live Update Verification failed."))
}
