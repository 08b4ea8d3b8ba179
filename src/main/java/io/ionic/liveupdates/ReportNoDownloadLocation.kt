/*
 * Reports under the CHECK step that the response had no download location, and sends nothing with
 * a null callback.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

private fun reportNoDownloadLocation(callback: SyncCallback?, liveUpdate: LiveUpdate) {
    callback?.onAppComplete((FailResult(liveUpdate, FailStep.CHECK, "No download location in API response. Download can't continue.")))}
