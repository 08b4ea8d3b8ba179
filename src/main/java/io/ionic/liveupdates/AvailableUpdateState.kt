package io.ionic.liveupdates

/**
 * How far an available update has come: found by a check, downloaded, or applied and ready to load.
 */
enum class AvailableUpdateState {
    /**
     * The values are declared in the order an update moves through them.
     */
    AVAILABLE,
    PENDING,
    READY
}
