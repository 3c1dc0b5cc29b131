/*
 * Pairs a required id string with a meta string that may be null.
 */
package vet.inpulse.signalstore

public data class ListCapnoUncompressedWaveformsFromRecord(
  public val id: String,
  public val meta: String?,
)
