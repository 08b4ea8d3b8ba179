package io.ionic.liveupdates

/**
 * Live update configuration and state for an app.
 *
 * @property appId The unique identifier for your app from the Ionic Dashboard.
 * @property channelName The channel name to use for updates. Defaults to "production".
 * @property usesSecureLiveUpdates Whether to use a WebView base URL that is secure. Defaults to
 * false.
 * @property updateStrategy The update strategy to use when downloading bundles. Defaults to
 * [Strategy.DIFFERENTIAL].
 *
 * @see Strategy
 */
class LiveUpdate(
    val appId: String,
    val channelName: String = "production",
    val usesSecureLiveUpdates: Boolean = false,
    val updateStrategy: Strategy = Strategy.DIFFERENTIAL
) {
    /**
     * The path to the currently active web assets.
     */
    var assetPath: String? = null

    /**
     * Details about an update that is available for download, if any.
     */
    var availableUpdate: AvailableUpdateState? = null
        /**
         * Only code inside this module can replace the available update; callers outside it read
         * the value and cannot assign it.
         */
        internal set

    /** The current state of the app. */
    var appState: AppState = AppState.UNCHECKED
        /**
         * Outside this module the state is read-only. It starts as UNCHECKED on every new
         * instance, since the constructors never set it.
         */
        internal set

    /**
     * See [LiveUpdate].
     *
     * @param appId The unique identifier for the app from the Ionic Dashboard.
     * @param channelName The channel name to use for updates. Defaults to "production".
     * @param usesSecureLiveUpdates Whether to use a WebView base URL that is secure. Defaults to
     * false.
     */
    constructor(
        appId: String,
        channelName: String = "production",
        usesSecureLiveUpdates: Boolean = false
    ) : this(appId, channelName, usesSecureLiveUpdates, Strategy.DIFFERENTIAL)

    /**
     * See [LiveUpdate].
     *
     * @param appId The unique identifier for the app from the Ionic Dashboard.
     * @param channelName The channel name to use for updates. Defaults to "production".
     */
    constructor(
        appId: String,
        channelName: String = "production"
    ) : this(appId, channelName, false)

    /**
     * See [LiveUpdate]. Uses the "production" channel.
     *
     * @param appId The unique identifier for the app from the Ionic Dashboard.
     */
    constructor(appId: String) : this(appId, "production", false)
}
