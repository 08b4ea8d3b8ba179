package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.SyncResult

/**
 * Told, on the main thread, how each app's sync ended and when the whole sync is done.
 */
interface SyncCallback {
    /**
     * Each app ends in one of the two onAppComplete overloads, and onSyncComplete follows at the
     * end.
     */
    fun onAppComplete(failResult: FailResult)
    fun onAppComplete(syncResult: SyncResult)
    fun onSyncComplete()
}
