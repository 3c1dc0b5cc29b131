/*
 * Carries the operating system name and version as plain strings.
 */
package vet.inpulse.analytics

data class OsInfo(
  val name: String,
  val version: String,
)
