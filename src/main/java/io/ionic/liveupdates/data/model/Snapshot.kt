package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

/**
 * A downloaded web-app snapshot, with the binary version it was applied under and when it was last used.
 */
@Serializable
data class Snapshot(
    val id: String,
    val buildId: String,
    var binaryVersion: String?,
    var lastUsed: Long
)
