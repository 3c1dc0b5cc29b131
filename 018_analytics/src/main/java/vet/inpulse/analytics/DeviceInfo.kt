/*
 * Groups device type, manufacturer and model strings into one value type.
 */
package vet.inpulse.analytics

data class DeviceInfo(
  val type: String,
  val manufacturer: String,
  val model: String,
)
