/*
 * Holds optional signatures and a Base64 JSON payload that is decoded into file entries on first
 * access.
 */
package io.ionic.liveupdates.data.model

import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Manifest(
    val signatures: List<Signature>? = null,
    val payload: String // Base64 JSON
) {
    // De-serialize payload lazily
    val decodedPayload: List<PayloadFile> by lazy {
        // The decoding runs at most once, and malformed Base64 or JSON throws on read.
        val json = String(Base64.decode(payload, Base64.DEFAULT))
        Json.decodeFromString(json)
    }
}
