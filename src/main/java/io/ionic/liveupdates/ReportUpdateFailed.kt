/*
 * Reports a failed update step to the callback with a fixed message, and sends nothing when the
 * callback is null.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

private fun reportUpdateFailed(callback: SyncCallback?, app: LiveUpdate) {
    callback?.onAppComplete(FailResult(app, FailStep.UPDATE, "Update failed."))}
