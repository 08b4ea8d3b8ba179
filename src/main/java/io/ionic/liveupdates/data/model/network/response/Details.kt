/*
 * Serializable entry pairing a parameter and error type with messages.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class Details(
    val parameter: String,
    val error_type: String,
    val errors: List<String>
)
