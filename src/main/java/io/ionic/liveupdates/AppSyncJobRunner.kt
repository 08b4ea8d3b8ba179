package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Expects the caller to hold the semaphore; releases it only after the job is registered.
 */
internal suspend fun CoroutineScope.appSyncJobRunner(
    appId: String,
    context: Context,
    callback: SyncCallback?
) {
    val job = this.coroutineContext.job
    LiveUpdateManager.syncJobs[appId] = job
    LiveUpdateManager.syncSemaphore.release()
    LiveUpdateManager.syncApp(context, appId, callback)
}
