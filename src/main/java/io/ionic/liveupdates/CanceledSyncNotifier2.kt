package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Same report as canceledSyncNotifier, with an explicit null check instead of a safe call.
 */
internal fun canceledSyncNotifier2(
    callback: SyncCallback?,
    entry: MutableMap.MutableEntry<String, LiveUpdate>
) {
    if (callback != null) {
        callback.onAppComplete(FailResult(entry.value, FailStep.CANCEL, "Sync canceled."))
    }
}
