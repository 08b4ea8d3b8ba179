package io.ionic.liveupdates

import android.content.Context
import android.util.Base64
import io.ionic.liveupdates.data.DataManager
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Channel
import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.Manifest
import io.ionic.liveupdates.data.model.PayloadFile
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.Source
import io.ionic.liveupdates.data.model.SyncResult
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.data.model.network.response.Data
import io.ionic.liveupdates.data.model.network.response.DownloadResponse
import io.ionic.liveupdates.data.model.network.response.ManifestResponse
import io.ionic.liveupdates.network.CheckCallback
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.network.DownloadCallback
import io.ionic.liveupdates.network.ExtractCallback
import io.ionic.liveupdates.network.SyncCallback
import io.ionic.liveupdates.urltokenvalidation.CustomUrlPayload
import io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException
import io.ionic.liveupdates.urltokenvalidation.PublicKeyException
import java.io.File
import java.io.IOException
import java.security.Signature
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.util.io.pem.PemReader

object LiveUpdateManager {
    var maxVersions: Int = 3
    var secureLiveUpdatePEM: String = "ionic_cloud_public.pem"
    private const val SECURE_LIVE_UPDATES_MANIFEST = "live-update-manifest.json"
    private const val LIVE_UPDATES_DIR = "ionic_apps"
    internal val instances: MutableMap<String, LiveUpdate> = mutableMapOf()

    private val liveUpdateScope = CoroutineScope(Dispatchers.Default)
    internal val liveUpdateIOScope = CoroutineScope(Dispatchers.IO)
    internal val mainScope = CoroutineScope(Dispatchers.Main)
    internal val syncJobs = ConcurrentHashMap<String, Job>()
    /**
     * This semaphore, with one permit, guards the check-then-register step on syncJobs for
     * sequential syncs, so that two callers cannot both see no active job for the same app.
     */
    internal val syncSemaphore = Semaphore(1)

    /**
     * Call this function to stop all print statements from Live Updates.
     *
     * @param enabled If false, logging is disabled.
     */
    @JvmStatic
    fun loggingEnabled(enabled: Boolean) {
        Logger.isLoggingEnabled = enabled
    }

    /**
     * Initializes the Live Updates directory and the local data store.
     *
     * @param context The context to be used for the Android APIs
     */
    @JvmStatic
    fun initialize(context: Context) {
        setupMainDirectory(context, false)
        DataManager.initialize(context)
    }

    /**
     * Set an encrypted token that tells Live Updates to download from a specific URL.
     *
     * @param context The context to be used for the Android APIs
     * @param token The token is an encrypted payload that tells Live Updates the package name of the apps that should check for Live Update against an alternate resource. If the package name is matched, Live Updates will request Live Update data from the provided url.
     * @throws InvalidSignatureException If the payload validity cannot be established no URL is set.
     * @throws PublicKeyException If the provided public key was not valid, so Live Update cannot do checks to see if the custom URL is valid.
     */
    @JvmStatic
    @Throws(InvalidSignatureException::class, PublicKeyException::class)
    fun setCustomUrl(context: Context, token: String) {
        val tokenPayload = CustomUrlPayload.fromToken(token)
        // The token is accepted only if it lists this app's package name. Otherwise it is rejected
        // with IllegalArgumentException, which is separate from the signature and key exceptions
        // declared above.
        if (tokenPayload.packageNames.contains(context.applicationContext.packageName)) {
            Client.customUrl = tokenPayload.url
        } else {
            throw IllegalArgumentException("This application is not eligible for a custom url.")
        }
    }

    /**
     * Synchronously clean all Live Update apps caches and register them with the SDK for further updating.
     *
     * @param context The context to be used for the Android APIs
     * @param retainCache Should the reset retain files in the ionic_apps directory.
     */
    @JvmStatic
    @JvmOverloads
    fun reset(context: Context, retainCache: Boolean = false) {
        // In-flight syncs are cancelled before the directories are wiped, so that no job keeps
        // writing into deleted folders.
        cancelSync()
        setupMainDirectory(context, !retainCache)
        instances.forEach { entry ->
            setupAppDirectory(context, entry.key)
            entry.value.appState = AppState.UNCHECKED
        }
        DataManager.reset(context, retainCache)
        // Registered apps are written back after DataManager.reset, so they stay known to the
        // store and can be synced again without being added anew.
        instances.forEach { entry ->
            storeAppData(context, entry.value)
        }
        Logger.debug("Live Updates data has been reset!")
    }

    /**
     * Synchronously add an instance of Live Updates with the SDK for checking and getting updates.
     *
     * @param context The context to be used for the Android APIs
     * @param liveUpdate An initialized LiveUpdate data class for the app
     */
    @JvmStatic
    fun addLiveUpdateInstance(context: Context, liveUpdate: LiveUpdate) {
        // A second registration with the same appId replaces the earlier instance in the map.
        instances[liveUpdate.appId] = liveUpdate
        storeAppData(context, liveUpdate)
        setupAppDirectory(context, liveUpdate.appId)
    }

    /**
     * Get the last sync Unix time for a specific app
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app you want to return the last sync value for.
     * @return The last time an app was updated, -1L if never synced.
     */
    @JvmStatic
    fun getLastSync(context: Context, appId: String): Long {
        return DataManager.getLastSync(context, appId)
    }

    /**
     * Get the oldest last sync for any of the known Live Update apps.
     *
     * @param context The context to be used for the Android APIs
     * @return The last time the Live Updates sync/s ran, -1L if never synced.
     */
    @JvmStatic
    fun getLastSync(context: Context): Long {
        // Long.MAX_VALUE is a sentinel for "no app has synced yet". Any recorded lastSync is
        // smaller, and the sentinel maps to -1 below.
        var lastSync = Long.MAX_VALUE
        for (instancesEntry in instances) {
            val appSync = DataManager.getApp(context, instancesEntry.value.appId)?.lastSync
            if ((appSync != null) && (appSync < lastSync)) {
                lastSync = appSync
            }
        }
        return when (lastSync) {
            Long.MAX_VALUE -> -1 // No app has a recorded sync
            else -> lastSync
        }
    }

    /**
     * Sync all known Live Update apps.
     *
     * @param context The context to be used for the Android APIs
     * @param callback An optional callback triggered when all updates are complete.
     */
    @JvmStatic
    fun sync(context: Context, callback: SyncCallback? = null) {
        sync(context, emptyArray(), callback = callback)
    }

    /**
     * Sync a single known app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId An app to sync
     * @param callback An optional callback triggered when all updates are complete.
     */
    @JvmStatic
    @JvmOverloads
    fun sync(context: Context, appId: String, callback: SyncCallback? = null) {
        sync(context, arrayOf(appId), callback = callback)
    }

    /**
     * Runs a state machine to update Live Update apps.
     * Check for update, download update, install update.
     *
     * @param context The context to be used for the Android APIs
     * @param appIds An array of app ids to update. If empty all known apps will be updated.
     * @param async If true, all apps are synced in parallel; otherwise they are synced one at a time.
     * @param callback An optional callback triggered when all updates are complete.
     */
    @JvmStatic
    @JvmOverloads
    fun sync(context: Context, appIds: Array<String> = emptyArray(), async: Boolean = true, callback: SyncCallback? = null) {
        val appsToSync = if (appIds.isEmpty()) {
            instances
        } else {
            appArrayToInstances(appIds, callback)
        }
        // When no app qualifies, onSyncComplete is still called, synchronously on the caller's
        // thread, so callers waiting for completion are never left hanging.
        if (appsToSync.isEmpty()) {
            Logger.error("Sync did not complete because there were no apps to be synced. Either there are no registered apps or the provided appIds were not registered.")
            callback?.onSyncComplete()
            return
        }
        liveUpdateScope.launch {
            if (async) {
                // Each app gets its own IO job. The jobs are stored in syncJobs so cancelSync can
                // reach them, and joinAll makes onSyncComplete wait for all of them.
                val syncTasks = withContext(liveUpdateScope.coroutineContext) {
                    appsToSync.map { app ->
                        val task = liveUpdateIOScope.launch {
                            try {
                                syncApp(context, app.key, callback)
                            } catch (ce: CancellationException) {
                                Logger.debug("Update task canceled for " + app.key)
                                instances[app.key]?.appState = AppState.CANCELED
                                mainScope.launch {
                                    callback?.onAppComplete(
                                        FailResult(app.value, FailStep.CANCEL, "Update task canceled.")
                                    )
                                }
                            }
                        }
                        syncJobs[app.key] = task
                        task
                    }
                }
                syncTasks.joinAll()
            } else {
                for (app in appsToSync) {
                    syncSemaphore.acquire()
                    val currentTask = syncJobs[app.key]
                    // If there is a task and it is still running...
                    if (currentTask?.isActive == true) {
                        Logger.debug("Skipped adding sync task for ${app.key}, one in progress!")
                        syncSemaphore.release()
                        mainScope.launch {
                            callback?.onAppComplete(
                                FailResult(app.value, FailStep.CHECK, "A sync task is already in progress.")
                            )
                        }
                    } else {
                        try {
                            withContext(liveUpdateIOScope.coroutineContext) {
                                // Register the running task before letting other syncs proceed
                                syncJobs[app.key] = coroutineContext.job
                                syncSemaphore.release()
                                syncApp(context, app.key, callback)
                            }
                        } catch (ce: CancellationException) {
                            Logger.debug("Update task canceled for " + app.key)
                            instances[app.key]?.appState = AppState.CANCELED
                            mainScope.launch {
                                callback?.onAppComplete(
                                    FailResult(app.value, FailStep.CANCEL, "Update task canceled.")
                                )
                            }
                        }
                        // The permit is taken again so that removing the finished job cannot race
                        // with another sync that is checking or registering the same key.
                        syncSemaphore.acquire()
                        syncJobs.remove(app.key)
                        syncSemaphore.release()
                    }
                }
            }
            // This runs only after every per-app task has finished or been cancelled, and it runs
            // on the main thread.
            mainScope.launch { callback?.onSyncComplete() }
        }
    }

    internal suspend fun syncApp(context: Context, appId: String, callback: SyncCallback? = null) {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return
        }
        val check = checkForUpdates(context, instance)
        if (check == null) {
            mainScope.launch {
                callback?.onAppComplete(FailResult(instance, FailStep.CHECK, "Unable to check for an update."))
            }
            return
        }
        if (check.error != null) {
            mainScope.launch {
                callback?.onAppComplete(FailResult(instance, FailStep.CHECK, check.error.toString()))
            }
            return
        }
        // Cancellation is checked between the network and disk steps, so a cancelled sync stops
        // before starting the next stage and surfaces as a CANCEL result.
        coroutineContext.ensureActive()
        val checkUpdate: Data? = check.success?.data
        // A null success or data is treated the same as "no update". Only an explicit available ==
        // true goes on to download.
        if (checkUpdate?.available != true) {
            DataManager.updateLastSync(context, appId)
            instance.appState = AppState.CHECKED
            instance.availableUpdate = null
            Logger.debug("No update available for app $appId.")
            val app: App? = DataManager.getApp(context, appId)
            if (app != null) {
                val lastSnapshotId = app.getCurrentSnapshot(instance.channelName)
                if (lastSnapshotId != null) {
                    val snapshot = DataManager.getSnapshot(context, lastSnapshotId)
                    if (snapshot != null) {
                        mainScope.launch {
                            callback?.onAppComplete(SyncResult(instance, snapshot, Source.CACHE, false))
                        }
                    } else {
                        callback?.onAppComplete(
                            FailResult(
                                instance,
                                FailStep.UPDATE,
                                "No update available, but problem retrieving last update details."
                            )
                        )
                    }
                } else {
                    callback?.onAppComplete(SyncResult(instance, null, Source.CACHE, false))
                }
            } else {
                callback?.onAppComplete(SyncResult(instance, null, Source.CACHE, false))
            }
        } else {
            val snapshotId: String? = check.success.data.snapshot
            val buildVersion: String? = check.success.data.build
            if (snapshotId == null || buildVersion == null) {
                mainScope.launch {
                    callback?.onAppComplete(FailResult(instance, FailStep.CHECK, "Update data is missing the snapshot or build."))
                }
                return
            }
            var source = Source.DOWNLOAD
            Logger.debug("Update available for app $appId. Checking cache for $snapshotId...")
            val snapshotData = getSnapshots(context).filter {
                it.id == snapshotId
            }

            //Checking if snapshot Id exists in the stored snapshot data
            val snapshotFolderExists = if (snapshotData.isNotEmpty()) {
                getSnapshotDirectory(
                    context,
                    appId,
                    snapshotId
                ).exists()
            } else {
                // If snapshot Id doesn't exist in the stored snapshot data,
                //the snapshot folder will be considered non-existent
                false
            }

            if (snapshotFolderExists) {
                source = Source.CACHE
                Logger.debug("Cache for app $appId contains snapshot $snapshotId, reapplying...")
            } else {
                Logger.debug("Snapshot not present in cache for $appId. Downloading snapshot $snapshotId...")
                val downloadURL = checkUpdate.url
                if (downloadURL.isNullOrEmpty()) {
                    mainScope.launch {
                        callback?.onAppComplete(FailResult(instance, FailStep.DOWNLOAD, "No download url provided."))
                    }
                    return
                }
                when (instance.updateStrategy) {
                    Strategy.DIFFERENTIAL -> {
                        val updateResult =
                            downloadDifferentials(context, instance, snapshotId, checkUpdate.url)
                        // For differential updates a null result means success. Any non-null
                        // FailResult is passed straight to the callback.
                        if (updateResult != null) {
                            mainScope.launch { callback?.onAppComplete(updateResult) }
                            return
                        }
                        coroutineContext.ensureActive()
                        if (instance.usesSecureLiveUpdates) {
                            val manifestValid = verifyManifest(
                                context,
                                instance,
                                getSnapshotDirectory(context, appId, snapshotId)
                            )
                            if (!manifestValid) {
                                mainScope.launch {
                                    callback?.onAppComplete(FailResult(instance, FailStep.VERIFY, "Update verification failed."))
                                }
                                return
                            }
                        }
                    }

                    else -> {
                        val downloadResult = download(context, instance, snapshotId, checkUpdate.url)
                        if (downloadResult == null) {
                            mainScope.launch {
                                callback?.onAppComplete(FailResult(instance, FailStep.DOWNLOAD, "Update download failed."))
                            }
                            return
                        }
                        coroutineContext.ensureActive()
                        val unpacked = prepareSnapshot(instance, downloadResult)
                        if (unpacked == null) {
                            mainScope.launch {
                                callback?.onAppComplete(FailResult(instance, FailStep.UNPACK, "Update unpacking failed."))
                            }
                            return
                        }
                        if (instance.usesSecureLiveUpdates) {
                            if (!verifyManifest(context, instance, unpacked)) {
                                mainScope.launch {
                                    callback?.onAppComplete(FailResult(instance, FailStep.VERIFY, "Update verification failed."))
                                }
                                return
                            }
                        }
                        // Clean up the download zip, its now unpacked...
                        downloadResult.delete()
                    }
                }
            }
            // Both the cache and download paths end here. This is what marks the snapshot as
            // current for the instance's channel.
            val updateApplied = applyUpdate(context, instance, snapshotId, buildVersion)
            if (!updateApplied) {
                mainScope.launch {
                    callback?.onAppComplete(FailResult(instance, FailStep.UPDATE, "Applying the update failed."))
                }
                return
            }
            DataManager.updateLastSync(context, appId)
            val path = getLatestAppDirectory(context, appId)
            if (path != null) {
                Logger.debug("App $appId path updated to: ${path.path}")
            }
            val snapshot = DataManager.getSnapshot(context, snapshotId)
            mainScope.launch {
                callback?.onAppComplete(SyncResult(instance, snapshot, source, true))
            }
        }
    }

    /**
     * Allows for canceling a sync operation by an apps ID
     *
     * @param appId The specific operation you want to cancel.
     */
    @JvmStatic
    fun cancelSync(appId: String) {
        syncJobs[appId]?.cancel()
    }

    /**
     * Allows for canceling any sync operation that is in flight.
     */
    @JvmStatic
    fun cancelSync() {
        syncJobs.forEach {
            it.value.cancel()
            Logger.debug("Canceling job ${it.key}")
        }
    }

    /**
     * Removes cached snapshots that were built for a different binary version.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app being cleaned.
     */
    @JvmStatic
    fun cleanStaleVersions(context: Context, appId: String) {
        val currentVersionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        val app = DataManager.getApp(context, appId)
        if (app != null) {
            // Current snapshots are recorded as keepers before a channel is cleared, so a stale
            // current snapshot has its reference removed but its files stay on disk.
            val keepers = mutableListOf<String>()
            for (channel in app.channels) {
                keepers.add(channel.currentSnapshot)
                val snap = DataManager.getSnapshot(context, channel.currentSnapshot)
                if (snap != null) {
                    if (snap.binaryVersion != currentVersionName) {
                        Logger.debug("Update ${channel.currentSnapshot} for app ${app.id} was built for a different binary version (v${snap.binaryVersion}) caching...")
                        // An empty snapshot id means the channel has no current snapshot.
                        // getLatestAppDirectory then returns null, so the app falls back to its
                        // bundled assets.
                        channel.currentSnapshot = ""
                    }
                }
            }
            val removeCandidates = mutableListOf<String>()
            for (version in app.snapshots.toMutableList().apply { removeAll(keepers) }) {
                val snap = DataManager.getSnapshot(context, version)
                if (snap != null) {
                    if (snap.binaryVersion != currentVersionName) {
                        Logger.debug("Update $version for app ${app.id} was built for a different binary version (v${snap.binaryVersion}) and no longer used, removing from device")
                        removeCandidates.add(version)
                        removeSnapshot(context, app.id, version)
                    }
                }
            }
            // The removed ids are collected and removed only after the loop, because app.snapshots
            // must not change while the copy above is being iterated.
            app.snapshots.removeAll(removeCandidates)
            DataManager.saveApp(context, app)
        }
    }

    /**
     * Clean up cache to ensure we keep only n number of updates, as set by maxVersions.
     *
     * @param context The context to be used for the Android APIs
     */
    @JvmStatic
    fun cleanVersions(context: Context) {
        for (instance in instances) {
            cleanVersions(context, instance.key)
        }
    }

    /**
     * Clean up cache to ensure we keep only n number of updates, as set by maxVersions for a given app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app being cleaned.
     */
    @JvmStatic
    fun cleanVersions(context: Context, appId: String) {
        // Stale binary-version snapshots are dropped first, so the count below applies only to
        // snapshots built for the running binary version.
        cleanStaleVersions(context, appId)
        val app = DataManager.getApp(context, appId)
        if (app != null) {
            val keepers = mutableListOf<String>()
            val removeCandidates = mutableListOf<String>()
            for (channel in app.channels) {
                keepers.add(channel.currentSnapshot)
            }
            // Snapshots currently set on any channel are never removal candidates, whatever their
            // age.
            val cacheCandidates = app.snapshots.toMutableList().apply { removeAll(keepers) }
            if (cacheCandidates.size > 1) {
                // Most recently used snapshots first
                cacheCandidates.sortWith(compareByDescending { DataManager.getSnapshot(context, it)?.lastUsed })
            }
            // endIndex is never below maxVersions, so the slice range is empty when there are few
            // candidates. With 5 candidates and maxVersions 3 it removes indices 3 and 4. With 2
            // candidates the range is 3 until 3, which removes nothing.
            val endIndex = cacheCandidates.size.coerceAtLeast(maxVersions)
            for (version in cacheCandidates.slice(maxVersions until endIndex)) {
                Logger.debug("Cleanup - Removing excess app $appId snapshot $version")
                removeCandidates.add(version)
                removeSnapshot(context, appId, version)
            }
            app.snapshots.removeAll(removeCandidates)
            DataManager.saveApp(context, app)
        }
    }

    /**
     * DEPRECATED - Checks for an update for the specific app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to get an update for.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun checkForUpdate(context: Context, appId: String): CheckResponse? {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return null
        }
        return checkForUpdates(context, instance)
    }

    /**
     * DEPRECATED - Checks for an update for the specific app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to get an update for.
     * @param callback A function to run when the check completes.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun checkForUpdate(context: Context, appId: String, callback: CheckCallback) {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }
        liveUpdateIOScope.launch {
            val result = checkForUpdates(context, instance)
            callback.onComplete(result)
        }
    }

    /**
     * DEPRECATED - Downloads a snapshot for the specific app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to get an update for.
     * @param snapshotId The specific snapshot to download.
     * @return DownloadResponse containing the file and any errors that occurred.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun downloadUpdate(
        context: Context,
        appId: String,
        snapshotId: String
    ): DownloadResponse? {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return null
        }
        return Client.downloadUpdate(context, appId, snapshotId)
    }

    /**
     * DEPRECATED - Downloads a snapshot for the specific app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to get an update for.
     * @param snapshotId The specific snapshot to download.
     * @param callback A function to run when the download completes.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun downloadUpdate(
        context: Context,
        appId: String,
        snapshotId: String,
        callback: DownloadCallback
    ) {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }
        liveUpdateIOScope.launch {
            val result = Client.downloadUpdate(context, appId, snapshotId)
            callback.onComplete(result)
        }
    }

    /**
     * DEPRECATED - Runs prepareSnapshot for the specific app.
     *
     * @param appId The app to prepare for.
     * @param zipFile The file to prepare.
     * @return The output of the prepare step, null on error.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun extractUpdate(appId: String, zipFile: File): File? {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return null
        }
        return prepareSnapshot(instance, zipFile)
    }

    /**
     * DEPRECATED - Runs prepareSnapshot for the specific app.
     *
     * @param appId The app to prepare for.
     * @param zipFile The file to prepare.
     * @param callback A function to run when the prepare completes.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun extractUpdate(appId: String, zipFile: File, callback: ExtractCallback) {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            callback.onComplete(null)
            return
        }
        liveUpdateIOScope.launch {
            val result = prepareSnapshot(instance, zipFile)
            callback.onComplete(result)
        }
    }

    /**
     * DEPRECATED - Runs local Secure Live Updates validation. Updates cannot complete if this fails.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to verify.
     * @param updatePath The unpacked update directory to verify.
     * @return Assuming the verification passes, true. On fail false.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun verifyUpdate(context: Context, appId: String, updatePath: File): Boolean {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return false
        }
        if (!instance.usesSecureLiveUpdates) {
            Logger.info("App ID $appId is not configured to use Secure Live Updates.")
            return true
        }
        return verifyManifest(context, instance, updatePath)
    }

    /**
     * DEPRECATED - Cleanly updates references to reflect the current app state. Must be called after the update to reflect status.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to update.
     * @param snapshotId The snapshot key to use as the current snapshot.
     * @param buildId Build information stored with the snapshot.
     */
    @Deprecated(
        message = "No longer supported",
        replaceWith = ReplaceWith("sync")
    )
    @JvmStatic
    fun applyUpdate(context: Context, appId: String, snapshotId: String, buildId: String) {
        val instance = instances[appId]
        if (instance == null) {
            Logger.error("App ID $appId not setup for live updates!")
            return
        }
        applyUpdate(context, instance, snapshotId, buildId)
    }

    /**
     * Gets all known Live Update apps.
     *
     * @return The map of all known Live Update apps.
     */
    @JvmStatic
    fun getApps(): Map<String, LiveUpdate> {
        // This returns the internal map itself, so it reflects any later additions.
        return instances
    }

    /**
     * Get the latest downloaded app directory for a given app.
     *
     * @param context The context to be used for the Android APIs
     * @param appId The app to check for.
     * @return The live update directory, or null if it doesnt exist.
     */
    @JvmStatic
    fun getLatestAppDirectory(context: Context, appId: String): File? {
        val instance = instances[appId] ?: return null
        val app: App? = DataManager.getApp(context, appId)
        if (app != null) {
            val currentChannel = app.getChannel(instance.channelName)
            // An empty current snapshot id counts the same as no channel and returns null.
            if ((currentChannel?.currentSnapshot?.isNotEmpty()) == true) {
                return getSnapshotDirectory(context, appId, currentChannel.currentSnapshot)
            }
        }
        return null
    }

    internal fun getSnapshots(context: Context): List<Snapshot> {
        return DataManager.getSnapshots(context)
    }

    internal fun getLiveUpdatesDirectory(context: Context): File {
        return File(context.filesDir, LIVE_UPDATES_DIR)
    }

    private fun getSnapshotDirectory(
        context: Context,
        appId: String,
        snapshotId: String
    ): File {
        // Snapshots are stored under filesDir/ionic_apps/appId/snapshotId. This is the same layout
        // that setupSnapshotDirectory creates.
        val snapshotsPath = context.filesDir.path + File.separator +
                LIVE_UPDATES_DIR + File.separator +
                appId + File.separator +
                snapshotId
        return File(snapshotsPath)
    }

    private fun appArrayToInstances(appArray: Array<String>, callback: SyncCallback? = null): MutableMap<String, LiveUpdate> {
        val apps: MutableMap<String, LiveUpdate> = mutableMapOf()
        for (app in appArray) {
            val instance = instances[app]
            if (instance != null) {
                apps[app] = instance
            } else {
                Logger.error("appId $app was not found in the registered app list.")
                // Unknown ids are reported right away on the caller's thread, using a fresh
                // LiveUpdate that is built just for the failure result and is never registered.
                callback?.onAppComplete(FailResult(LiveUpdate(app), FailStep.CHECK, "App was not registered."))
            }
        }
        return apps
    }

    private fun checkForUpdates(context: Context, instance: LiveUpdate): CheckResponse? {
        // A CHECKING state is set and any earlier availableUpdate is cleared before the request. A
        // null return means no check data could be built or the request produced no response.
        instance.appState = AppState.CHECKING
        instance.availableUpdate = null
        val data = DataManager.getCheckUpdateData(context, instance)
        if (data == null) {
            return null
        }
        val check = Client.checkForUpdate(data)
        if (check == null) {
            return null
        } else if (check.error != null) {
            Logger.error(check.error.toString())
            instance.appState = AppState.FAILED
            instance.availableUpdate = null
        } else if (check.success?.data?.available == true) {
            instance.appState = AppState.AVAILABLE
            instance.availableUpdate = AvailableUpdateState.AVAILABLE
        }
        return check
    }

    private fun download(context: Context, instance: LiveUpdate, snapshotId: String, downloadURL: String): File? {
        instance.appState = AppState.DOWNLOADING
        val downloadResponse =
            Client.downloadUpdate(context, instance.appId, snapshotId, downloadURL)
        // An error response always fails. A success response without a file returns null without
        // setting FAILED.
        if (downloadResponse.error != null) {
            instance.appState = AppState.FAILED
            Logger.error("Error downloading update for app ${instance.appId} snapshot $snapshotId.")
            return null
        } else {
            val file = downloadResponse.file
            if (file != null) {
                Logger.debug("The saved ${file.path} file is ${file.length()} bytes")
                instance.appState = AppState.DOWNLOADED
                instance.availableUpdate = AvailableUpdateState.PENDING
                return file
            }
            return null
        }
    }

    private suspend fun downloadDifferentials(context: Context, instance: LiveUpdate, snapshotId: String, downloadURL: String): FailResult? {
        return withContext(Dispatchers.IO) {
            DifferentialDownloader.run(instance, snapshotId, downloadURL, context)
        }
    }

    internal suspend fun downloadFiles(
        diffDownloadFiles: Set<PayloadFile>,
        instance: LiveUpdate,
        snapshotId: String,
        downloadedManifest: ManifestResponse,
        appDir: File,
        tempDirPath: String
    ): List<DownloadResponse> {
        return withContext(Dispatchers.IO) {
            DifferentialDownloader.downloadFiles(diffDownloadFiles, downloadedManifest, instance, snapshotId, appDir, tempDirPath)
        }
    }

    internal suspend fun copyFiles(
        diffCopyFiles: Set<PayloadFile>,
        currentLiveUpdateDir: File,
        appDir: File,
        tempDirPath: String
    ): List<PayloadFile> {
        return withContext(Dispatchers.IO) {
            DifferentialDownloader.copyFiles(diffCopyFiles, currentLiveUpdateDir, appDir, tempDirPath)
        }
    }

    internal suspend fun copyFilesFromAssets(
        context: Context,
        diffCopyFiles: Set<PayloadFile>,
        originalAssetsPath: String,
        appDir: File,
        tempDirPath: String
    ): List<PayloadFile> {
        return withContext(Dispatchers.IO) {
            DifferentialDownloader.copyFilesFromAssets(
                diffCopyFiles,
                appDir,
                tempDirPath,
                originalAssetsPath,
                context
            )
        }
    }

    private fun setupMainDirectory(context: Context, reset: Boolean = false) {
        val dir = getLiveUpdatesDirectory(context)
        if (reset) {
            dir.deleteRecursively()
        }
        if (!dir.exists()) {
            // mkdir creates only this one level, which is enough because filesDir always exists.
            // The per-app and snapshot folders are then created below it in order.
            dir.mkdir()
        }
    }

    private fun setupAppDirectory(context: Context, appId: String) {
        val appDir = File(getLiveUpdatesDirectory(context), appId)
        if (!appDir.exists()) {
            appDir.mkdir()
        }
    }

    internal fun setupSnapshotDirectory(context: Context, appId: String, snapshotId: String): File {
        // The app folder is ensured first because mkdir on the snapshot folder fails when its
        // parent is missing.
        setupAppDirectory(context, appId)
        val snapshotDir = File(File(getLiveUpdatesDirectory(context), appId), snapshotId)
        if (!snapshotDir.exists()) {
            snapshotDir.mkdir()
        }
        return snapshotDir
    }

    /**
     * Only IOException is caught. Any other exception from unzipping reaches the caller.
     */
    private fun prepareSnapshot(instance: LiveUpdate, updateFile: File): File? {
        instance.appState = AppState.UNPACKING
        try {
            val prepareFile = ZipUtility.unzip(updateFile)
            instance.appState = AppState.UNPACKED
            return prepareFile
        } catch (ioe: IOException) {
            instance.appState = AppState.FAILED
            Logger.error("Error preparing downloaded update for app ${instance.appId} file ${updateFile.path}.")
            Logger.error("Error unzipping ${updateFile.path}!")
            Logger.error(ioe.stackTraceToString())
            return null
        }
    }

    private fun verifyManifest(
        context: Context,
        instance: LiveUpdate,
        updatePath: File
    ): Boolean {
        instance.appState = AppState.VERIFYING
        val updateManifest = File(updatePath.path + File.separator + SECURE_LIVE_UPDATES_MANIFEST)

        if (!updateManifest.exists()) {
            Logger.error("Secure Live Update manifest file for app ${instance.appId} does not exist.")
            instance.appState = AppState.FAILED
            return false
        }

        val manifest: Manifest
        try {
            val manifestJSON = updateManifest.readText()
            manifest =
                Json.decodeFromString(Manifest.serializer(), manifestJSON)
            if (manifest.signatures.isNullOrEmpty()) {
                Logger.error("Secure Live Update manifest file for app ${instance.appId} does not contain signatures.")
                instance.appState = AppState.FAILED
                return false
            }
        } catch (e: Exception) {
            Logger.error("Problem reading Secure Live Updates manifest from app update ${instance.appId}.")
            Logger.error(updateManifest.path)
            Logger.error(e.toString())
            instance.appState = AppState.FAILED
            return false
        }

        try {
            // The public key is read from the app's assets under the name in secureLiveUpdatePEM,
            // which callers may change. Any failure to open or parse it lands in the catch below
            // and fails the verification.
            val pemInputStream = context.assets.open(secureLiveUpdatePEM)
            val pemReader = PemReader(pemInputStream.bufferedReader())
            val pemParser = PEMParser(pemReader)
            val publicKey =
                JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(pemParser.use { it.readObject() }))

            val payload = manifest.payload.toByteArray()
            var isVerified = false

            // Loop through signatures
            for (signature in manifest.signatures) {
                // Convert signature's headers and payload to byte arrays
                val headers = signature.protected.toByteArray()
                // Concatenate headers and payload with a period '.'
                val signedContent = headers + '.'.code.toByte() + payload
                // Signatures come in the URL-safe Base64 alphabet; the decoder tolerates line
                // breaks.
                val signatureBytes = Base64.decode(signature.signature, Base64.URL_SAFE)

                // A new Signature is created for each entry because verify() resets its state, and
                // each attempt needs only its own signed content.
                val rsaSignature = Signature.getInstance("SHA256withRSA")
                rsaSignature.initVerify(publicKey)
                rsaSignature.update(signedContent)
                isVerified = rsaSignature.verify(signatureBytes)
                if (isVerified) {
                    break
                }
            }

            // Check if verification succeeded
            if (!isVerified) {
                Logger.error("Verification of Live Update app update ${instance.appId} failed.")
                instance.appState = AppState.FAILED
                return false
            }

            // A valid signature alone is not enough. The files on disk must also match the hashes
            // listed in the signed payload.
            return if (verifyHashes(updatePath, manifest)) {
                Logger.info("Verification of Live Update succeeded.")
                instance.appState = AppState.VERIFIED
                true
            } else {
                instance.appState = AppState.FAILED
                false
            }
        } catch (e: Exception) {
            Logger.error("Problem validating Secure Live Updates manifest from app update ${instance.appId}.")
            Logger.error(updateManifest.path)
            Logger.error(e.toString())
        }
        instance.appState = AppState.FAILED
        return false
    }

    private fun verifyHashes(
        updatePath: File,
        manifest: Manifest
    ): Boolean {
        try {
            val manifestFiles = HashSet<File>()
            var result = true
            for (decodedFile in manifest.decodedPayload) {
                val file = File(updatePath.path + File.separator + decodedFile.href)
                if (!file.exists()) {
                    Logger.error("Secure Live Updates verification error: file ${file.path} not found.")
                    result = false
                    continue
                }

                val integrity = decodedFile.integrity
                // The file is streamed through the hashing sink into a blackhole sink, so large
                // files are never held in memory. Both closables are released by use{}.
                file.source().buffer().use { fileSource ->
                    HashingSink.sha256(blackholeSink()).use { hashingSink ->
                        fileSource.readAll(hashingSink)
                        // The SHA-256 digest is Base64-encoded and looked up with contains(), so
                        // the integrity field may hold the hash as part of a longer string, for
                        // example with an algorithm prefix.
                        val hash = hashingSink.hash.base64()
                        if (!integrity.contains(hash)) {
                            Logger.error("Secure Live Updates verification error: checksum for file ${file.path} invalid.")
                            result = false
                        }
                    }
                }
                // Files are collected as File objects built from the update path, so that below
                // they compare equal to the same paths produced by walk().
                manifestFiles.add(file)
            }
            // Every file in the bundle, except the manifest itself, must be listed in the manifest
            val diskFiles =
                updatePath.walk().mapNotNull {
                    // The manifest is excluded by comparing its exact path, so only the top-level
                    // live-update-manifest.json is exempt. A file with that name in a subdirectory
                    // must still be listed.
                    if (it.isFile && it.path != updatePath.path + File.separator + SECURE_LIVE_UPDATES_MANIFEST) it else null
                }.toHashSet()
            val missingFiles = diskFiles.subtract(manifestFiles.toHashSet())
            for (missingFile in missingFiles) {
                Logger.error("Secure Live Updates verification error: file ${missingFile.path} present in Live Update bundle but not in the manifest.")
            }
            return result && missingFiles.isEmpty()
        } catch (e: Exception) {
            Logger.error("Secure Live Updates verification error: manifest for ${updatePath.path} invalid.")
            return false
        }
    }

    /**
     * Runs last in the update process once an individual app zip has completed
     * downloading and unpacking.
     * @param context The context to be used for the Android APIs
     * @param instance The LiveUpdate object to complete used in the app instance.
     * @param snapshotId The resource ID for the snapshot being used for current.
     * @param buildVersion Build information stored with the snapshot.
     */
    private fun applyUpdate(context: Context, instance: LiveUpdate, snapshotId: String, buildVersion: String): Boolean {
        instance.appState = AppState.UPDATING
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        var snapshot = DataManager.getSnapshot(context, snapshotId)
        if (snapshot == null) {
            // A snapshot seen for the first time is created with the current time as lastUsed. A
            // cached one has lastUsed and binaryVersion refreshed. cleanVersions orders snapshots
            // by lastUsed, and cleanStaleVersions compares binaryVersion.
            snapshot = Snapshot(
                snapshotId,
                buildVersion,
                pInfo.versionName,
                System.currentTimeMillis()
            )
        } else {
            snapshot.lastUsed = System.currentTimeMillis()
            snapshot.binaryVersion = pInfo.versionName
        }

        DataManager.addSnapshot(context, snapshot)

        val app: App? = DataManager.getApp(context, instance.appId)
        if (app != null) {
            // The update is applied only to the channel named by the instance. If that channel is
            // missing from the stored app, the update fails without changing anything.
            val chosenChannel = app.channels.filter {
                it.id == instance.channelName
            }
            if (chosenChannel.isNotEmpty()) {
                chosenChannel[0].currentSnapshot = snapshotId
                // The check keeps app.snapshots free of duplicates when a cached snapshot is
                // applied again.
                if (!app.snapshots.contains(snapshotId)) {
                    app.snapshots.add(snapshotId)
                }
                DataManager.saveApp(context, app)
                instance.appState = AppState.UPDATED
                instance.availableUpdate = AvailableUpdateState.READY
                return true
            } else {
                instance.appState = AppState.FAILED
                Logger.error("Error retrieving App channel data from local store.")
            }
        } else {
            instance.appState = AppState.FAILED
            Logger.error("Error retrieving App data from local store.")
        }
        return false
    }

    private fun removeSnapshot(context: Context, appId: String, snapshotId: String) {
        // The store entry is removed before the files, and the directory is deleted only if it
        // exists, so removing an already-removed snapshot is harmless.
        DataManager.deleteSnapshot(context, snapshotId)
        val deadSnapshot = getSnapshotDirectory(context, appId, snapshotId)
        if (deadSnapshot.exists()) {
            deadSnapshot.deleteRecursively()
        }
    }

    private fun storeAppData(context: Context, instance: LiveUpdate) {
        var liveUpdateApp = DataManager.getApp(context, instance.appId)
        if (liveUpdateApp == null) {
            liveUpdateApp = App(instance.appId)
        }
        // The instance's channel is always added, whether the app record was just created or
        // already stored. This relies on addChannel handling a channel that already exists.
        liveUpdateApp.addChannel(Channel(instance.channelName))
        DataManager.saveApp(context, liveUpdateApp)
    }
}
