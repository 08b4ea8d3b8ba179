/*
 * Serializable error with required message and type; link, details, event_id nullable.
 */
package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

@Serializable
data class Error (
  val link: String?,
  val message: String,
  val type: String,
  val details: List<Details>?,
  val event_id: String?,
)
