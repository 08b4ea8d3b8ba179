package io.ionic.liveupdates

/**
 * The step an app has reached in its current sync.
 */
enum class AppState {
    /**
     * The values are declared in sync order from check to update. FAILED and CANCELED end a sync
     * early.
     */
    UNCHECKED,
    CHECKING,
    CHECKED,
    AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    COPYING,
    COPIED,
    UNPACKING,
    UNPACKED,
    VERIFYING,
    VERIFIED,
    UPDATING,
    UPDATED,
    FAILED,
    CANCELED
}
