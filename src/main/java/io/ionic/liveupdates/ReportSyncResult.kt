/*
 * Reports a completed sync with its snapshot and source to the callback, and the source may be
 * null.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

private fun reportSyncResult(
    callback: SyncCallback?,
    liveUpdate: LiveUpdate,
    snapshot: Snapshot,
    updateSource: Source?
) {
    // The last argument is true here, where the cached report passes false.
    callback?.onAppComplete(SyncResult(liveUpdate, snapshot, updateSource, true))}
