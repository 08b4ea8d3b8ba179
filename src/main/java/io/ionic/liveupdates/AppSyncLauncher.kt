package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns one job per app, either a sync runner or an already-syncing notice.
 */
internal suspend fun CoroutineScope.appSyncLauncher(
    syncApps: MutableMap<String, LiveUpdate>,
    context: Context,
    callback: SyncCallback?
): MutableList<Job> {
    val jobs = ArrayList<Job>(syncApps.size)
    for (entry in syncApps) {
        val appId = entry.key
        // Held from the lookup until the runner registers its job, so no second sync slips in.
        LiveUpdateManager.syncSemaphore.acquire()
        val job = LiveUpdateManager.syncJobs[appId]
        // A finished or canceled job counts as free, so the app syncs again.
        if (job != null && job.isActive) {
            Logger.debug("Skipped adding sync task for $appId, one in progress!")
            LiveUpdateManager.syncSemaphore.release()
            jobs.add(LiveUpdateManager.mainScope.launch {
                alreadySyncingNotifier(callback, entry)
            })
        } else {
            // The semaphore stays held here; appSyncRunner releases it.
            jobs.add(LiveUpdateManager.liveUpdateIOScope.launch {
                appSyncRunner(appId, context, callback, entry)
            })
        }
    }
    return jobs
}
