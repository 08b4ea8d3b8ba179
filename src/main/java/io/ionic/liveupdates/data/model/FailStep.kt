package io.ionic.liveupdates.data.model

/**
 * The sync step at which an app's update failed.
 */
enum class FailStep {
    /**
     * Each step matches a stage of AppState, with CANCEL for a canceled sync.
     */
    CHECK,
    DOWNLOAD,
    COPY,
    UNPACK,
    VERIFY,
    UPDATE,
    CANCEL
}
