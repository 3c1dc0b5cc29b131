/*
 * Holds the application name and version strings as one value type.
 */
package vet.inpulse.analytics

data class AppInfo(
  val name: String,
  val version: String,
)
