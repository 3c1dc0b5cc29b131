/*
 * Holds location fields that may each be null, with coordinates kept as strings.
 */
package vet.inpulse.analytics

data class LocationInfo(
  val country: String?,
  val region: String?,
  val city: String?,
  val latitude: String?,
  val longitude: String?,
)
