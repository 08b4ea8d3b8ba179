/*
 * Reports a cache-served sync to the callback, and sends nothing when the callback is null.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.network.SyncCallback

private fun reportCachedSyncResult(
    callback: SyncCallback?,
    liveUpdate: LiveUpdate,
    snapshot: Snapshot
) {
    // The last argument is false here, where reportSyncResult passes true.
    callback?.onAppComplete(SyncResult(liveUpdate, snapshot, Source.CACHE, false))
}
