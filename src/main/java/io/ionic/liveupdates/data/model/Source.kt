package io.ionic.liveupdates.data.model

/**
 * Where a synced snapshot came from: already on the device, or downloaded by this sync.
 */
enum class Source {
    /**
     * CACHE means the snapshot was already on the device, so nothing was fetched for it.
     */
    CACHE,
    DOWNLOAD
}
