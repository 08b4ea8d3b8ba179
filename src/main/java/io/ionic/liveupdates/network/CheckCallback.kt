package io.ionic.liveupdates.network

import io.ionic.liveupdates.data.model.network.response.CheckResponse

/**
 * Told the result of a check, or null when the app could not be checked.
 */
fun interface CheckCallback {
    /**
     * Null means the check did not happen, not that no update exists.
     */
    fun onComplete(result: CheckResponse?)
}
