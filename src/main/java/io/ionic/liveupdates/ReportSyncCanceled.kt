/*
 * Reports a canceled sync to the callback as a failure at the CANCEL step, or sends nothing if the
 * callback is null.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

private fun reportSyncCanceled(callback: SyncCallback?, liveUpdate: LiveUpdate) {
    callback?.onAppComplete(FailResult(liveUpdate, FailStep.CANCEL, "Sync canceled."))}
