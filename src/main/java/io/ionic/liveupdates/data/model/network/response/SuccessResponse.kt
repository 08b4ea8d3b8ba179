package io.ionic.liveupdates.data.model.network.response

import kotlinx.serialization.Serializable

/**
 * A 2xx body of the check-device request.
 */
@Serializable
data class SuccessResponse(val data: Data, val meta: Meta)
