package io.ionic.liveupdates

import android.content.Context
import io.ionic.liveupdates.network.SyncCallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.appSyncRunner(
    appId: String, context: Context, callback: SyncCallback?,
    entry: MutableMap.MutableEntry<String, LiveUpdate>
) {
    // The caller acquired the semaphore; registering this job and releasing it keeps lookup and
    // insert atomic.
    val job = this.coroutineContext.job
    // The caller holds the semaphore; release it once the job is registered
    LiveUpdateManager.syncJobs[appId] = job
    LiveUpdateManager.syncSemaphore.release()
    try {
        LiveUpdateManager.syncApp(context, appId, callback)
    } catch (ex: CancellationException) {
        Logger.debug("Update task canceled for $appId")
        LiveUpdateManager.instances[appId]?.appState = AppState.CANCELED

        // Callback runs on the main scope, so listeners get it there rather than on the IO thread.
        LiveUpdateManager.mainScope.launch {
            canceledSyncNotifier(callback, entry)
        }
    }
    // Removal takes the semaphore again so it cannot race with a launcher checking this map.
    LiveUpdateManager.syncSemaphore.acquire()
    LiveUpdateManager.syncJobs.remove(appId)
    LiveUpdateManager.syncSemaphore.release()
}
