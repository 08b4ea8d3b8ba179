/*
 * Holds one signature with its protected string; SerialName fixes that JSON key.
 */
package io.ionic.liveupdates.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Signature(
    @SerialName("protected") val protected: String,
    val signature: String
)
