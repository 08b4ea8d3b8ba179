/*
 * Serializable error payload pairing an Error with optional Meta, which may be null.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: Error, val meta: Meta?)
