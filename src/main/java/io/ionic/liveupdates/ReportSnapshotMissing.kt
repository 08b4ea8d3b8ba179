/*
 * Reports under the CHECK step a missing snapshot or build id, and sends nothing with a null
 * callback.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

private fun reportSnapshotMissing(callback: SyncCallback?, liveUpdate: LiveUpdate) {
    callback?.onAppComplete(FailResult(liveUpdate, FailStep.CHECK, "App snapshotId or buildId was null. Download can't continue."))}
