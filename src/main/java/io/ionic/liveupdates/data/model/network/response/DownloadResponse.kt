package io.ionic.liveupdates.data.model.network.response

import java.io.File

/**
 * Information related to the download.
 */
data class DownloadResponse(
  var error: ErrorResponse?,
  var file: File?
)
