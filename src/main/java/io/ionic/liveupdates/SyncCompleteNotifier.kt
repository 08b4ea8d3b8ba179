package io.ionic.liveupdates

import io.ionic.liveupdates.network.SyncCallback

/**
 * Signals that syncing finished; does nothing when callback is null.
 */
internal fun syncCompleteNotifier(callback: SyncCallback?) {
    if (callback != null) {
        callback.onSyncComplete()
    }
}
