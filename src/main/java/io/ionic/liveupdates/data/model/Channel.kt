/*
 * Serializable channel id plus a mutable current snapshot that starts empty and is left out of
 * data-class equality.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Channel(val id: String) {
  var currentSnapshot = ""
}
