/*
 * Serializable device report; the body fields, including the nullable snapshot and build, are left
 * out of data-class equality.
 */
package io.ionic.liveupdates.data.model

import android.os.Build
import kotlinx.serialization.Serializable

@Serializable
data class Device(val binary_version: String, val device_id: String) {
  val platform = "android"
  val platform_version = Build.VERSION.SDK_INT.toString()
  var snapshot: String? = null
  var build: String? = null
}
