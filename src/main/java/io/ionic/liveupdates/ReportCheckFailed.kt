/*
 * Reports a failed check step to the callback, taking the message from the response's nested
 * error.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.data.model.network.response.CheckResponse
import io.ionic.liveupdates.network.SyncCallback

private fun reportCheckFailed(callback: SyncCallback?, liveUpdate: LiveUpdate, checkResponse: CheckResponse) {
    // The !! throws when checkResponse.error is null.
    callback?.onAppComplete(FailResult(liveUpdate, FailStep.CHECK, checkResponse.error!!.error.message))}
