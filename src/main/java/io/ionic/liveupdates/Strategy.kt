package io.ionic.liveupdates

/**
 * How an update is downloaded: [ZIP] fetches the whole snapshot as one zip and unpacks it,
 * [DIFFERENTIAL] fetches a manifest and only the files that the app does not have yet.
 */
enum class Strategy {
    /**
     * The strategy is sent in the check request, and it decides whether the server answers with a
     * zip or a manifest.
     */
    ZIP,
    DIFFERENTIAL
}
