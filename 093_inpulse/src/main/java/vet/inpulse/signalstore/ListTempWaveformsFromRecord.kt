/*
 * Pairs a waveform id with its metadata text, which may be null.
 */
package vet.inpulse.signalstore

public data class ListTempWaveformsFromRecord(
  public val id: String,
  public val meta: String?,
)
