package io.ionic.liveupdates.data.model.network.request

import io.ionic.liveupdates.Strategy
import io.ionic.liveupdates.data.model.Device
import kotlinx.serialization.Serializable

/**
 * Body of the check-device request: the app, this device with its current snapshot, the channel, and
 * the app's strategy, which tells the server to answer with a zip or a manifest URL.
 */
@Serializable
data class CheckRequest(
    val app_id: String,
    val device: Device,
    val channel_name: String,
    val strategy: Strategy
)
