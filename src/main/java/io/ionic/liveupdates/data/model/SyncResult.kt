package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

/**
 * A finished sync: the snapshot the app now uses (null when it has none), where it came from, and
 * whether the app's active path changed.
 */
class SyncResult(val liveUpdate: LiveUpdate, val snapshot: Snapshot?, val source: Source?, val activeApplicationPathChanged: Boolean)
