/*
 * Serializable response metadata: status and version must be present, while request_id may be
 * null.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val status: String,
    val request_id: String?,
    val version: String
)
