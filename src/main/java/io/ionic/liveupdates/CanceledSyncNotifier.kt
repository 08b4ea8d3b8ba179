package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Reports a canceled sync for one app; a null callback means nobody is told.
 */
internal fun canceledSyncNotifier(
    callback: SyncCallback?,
    entry: MutableMap.MutableEntry<String, LiveUpdate>
) {
    callback?.onAppComplete(FailResult(entry.value, FailStep.CANCEL, "Sync canceled."))
}
