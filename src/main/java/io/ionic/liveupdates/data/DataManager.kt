/*
 * Keeps each app under "app_<id>", each snapshot under "snapshot_<id>" and one generated device id
 * under "device_id", all in one preferences file. Every access decodes or encodes with a lenient
 * Json, with no caching. Callers read an object, change it and save it back, as updateLastSync
 * does, while reset rewrites all app entries through one editor. getCheckUpdateData joins an app's
 * channel, that channel's current snapshot record and the device id into the request sent to check
 * for updates.
 */
package io.ionic.liveupdates.data

import android.content.Context
import android.content.SharedPreferences
import io.ionic.liveupdates.LiveUpdate
import io.ionic.liveupdates.data.model.App
import io.ionic.liveupdates.data.model.Device
import io.ionic.liveupdates.data.model.Snapshot
import io.ionic.liveupdates.data.model.network.request.CheckRequest
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The SDK's local store: apps and snapshots as JSON in the app's private shared preferences, so
 * they outlive the process. Each write is committed before it returns.
 */
internal object DataManager {
    private const val PREFERENCES_NAME = "ionic_live_updates"
    private const val APP_PREFIX = "app_"
    private const val SNAPSHOT_PREFIX = "snapshot_"
    private const val DEVICE_ID = "device_id"
    /**
     * ignoreUnknownKeys lets stored JSON carry fields that App or Snapshot do not declare without
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun initialize(context: Context) {
        // Reading the id creates and commits it on first use, so later check requests reuse the
        // same one.
        deviceId(context)
    }

    /**
     * Apps keep their channels, but no channel points at a snapshot and no app has a last sync.
     * Without retainCache the snapshot records go too.
     */
    fun reset(context: Context, retainCache: Boolean) {
        val editor = preferences(context).edit()
        // Changes are queued on one editor during the loop and written by the single commit at the
        // end. device_id and keys without either prefix are left alone.
        for ((key, value) in preferences(context).all) {
            if (key.startsWith(APP_PREFIX)) {
                // Every value under the app prefix is expected to be App JSON; any other type
                // fails this cast.
                val app = json.decodeFromString<App>(value as String)
                app.channels.forEach { it.currentSnapshot = "" }
                app.lastSync = -1
                if (!retainCache) {
                    app.snapshots.clear()
                }
                editor.putString(key, json.encodeToString(app))
            } else if (key.startsWith(SNAPSHOT_PREFIX) && !retainCache) {
                editor.remove(key)
            }
        }
        editor.commit()
    }

    fun getApp(context: Context, appId: String): App? =
        preferences(context).getString(APP_PREFIX + appId, null)?.let { json.decodeFromString<App>(it) }

    fun saveApp(context: Context, app: App) {
        preferences(context).edit().putString(APP_PREFIX + app.id, json.encodeToString(app)).commit()
    }

    /**
     * Returns -1 for an unknown app, the same value that reset writes.
     */
    fun getLastSync(context: Context, appId: String): Long = getApp(context, appId)?.lastSync ?: -1

    fun updateLastSync(context: Context, appId: String) {
        // An unknown app is ignored, not created.
        val app = getApp(context, appId) ?: return
        app.lastSync = System.currentTimeMillis()
        saveApp(context, app)
    }

    fun getSnapshot(context: Context, id: String): Snapshot? =
        preferences(context).getString(SNAPSHOT_PREFIX + id, null)?.let { json.decodeFromString<Snapshot>(it) }

    fun getSnapshots(context: Context): List<Snapshot> =
        preferences(context).all.filterKeys { it.startsWith(SNAPSHOT_PREFIX) }
            .map { json.decodeFromString<Snapshot>(it.value as String) }

    fun addSnapshot(context: Context, snapshot: Snapshot) {
        preferences(context).edit().putString(SNAPSHOT_PREFIX + snapshot.id, json.encodeToString(snapshot)).commit()
    }

    fun deleteSnapshot(context: Context, id: String) {
        preferences(context).edit().remove(SNAPSHOT_PREFIX + id).commit()
    }

    /**
     * The check request for this app's channel, telling the server which snapshot and build the
     * device runs; null when the app is not stored.
     */
    fun getCheckUpdateData(context: Context, liveUpdate: LiveUpdate): CheckRequest? {
        val app = getApp(context, liveUpdate.appId) ?: return null
        val binaryVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // A package with no versionName reports "" as its binary version.
        val device = Device(binaryVersion ?: "", deviceId(context))
        device.snapshot = app.getCurrentSnapshot(liveUpdate.channelName)
        // build stays null when the channel has no current snapshot or no record is stored under
        // that id.
        device.build = device.snapshot?.let { getSnapshot(context, it)?.buildId }
        return CheckRequest(app.id, device, liveUpdate.channelName, liveUpdate.updateStrategy)
    }

    private fun deviceId(context: Context): String {
        val preferences = preferences(context)
        // The id is generated once and committed; every later call returns the stored value.
        return preferences.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(DEVICE_ID, it).commit()
        }
    }
}
