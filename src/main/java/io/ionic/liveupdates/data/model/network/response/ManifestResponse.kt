/*
 * Holds a manifest result: an optional ErrorResponse, a PayloadFile list, and manifest href,
 * response URL and query strings, each nullable.
 */
package io.ionic.liveupdates.data.model.network.response

import io.ionic.liveupdates.data.model.PayloadFile

data class ManifestResponse(
    val error: ErrorResponse?,
    val files: List<PayloadFile>?,
    val manifestHref: String?,
    val responseURL: String?,
    val responseQuery: String?
)
