package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

/**
 * Reports that this app already has an active sync job; null callback skips it.
 */
internal fun alreadySyncingNotifier(callback: SyncCallback?, entry: MutableMap.MutableEntry<String, LiveUpdate>) {
    callback?.onAppComplete(FailResult(entry.value, FailStep.CHECK, "Sync already in progress."))
}
