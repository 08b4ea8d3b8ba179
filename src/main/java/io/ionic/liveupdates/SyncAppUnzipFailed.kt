/*
 * Reports an unpack failure for a live update to the callback as a FailResult at step UNPACK; a
 * null callback does nothing.
 */
package io.ionic.liveupdates

import io.ionic.liveupdates.data.model.FailResult
import io.ionic.liveupdates.data.model.FailStep
import io.ionic.liveupdates.network.SyncCallback

internal suspend fun syncAppUnzipFailed(
    callback: SyncCallback?,
    liveUpdate: LiveUpdate
) {
    callback?.onAppComplete(
        FailResult(
            liveUpdate,
            FailStep.UNPACK,
            "Unzip failed."
        )
    )
}
