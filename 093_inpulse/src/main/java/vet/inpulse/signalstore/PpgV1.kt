package vet.inpulse.signalstore

/**
 * Header row of a PPG waveform; its samples are stored in PpgDataV1 chunks.
 */
public data class PpgV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp: Long,
  public val sampling_rate: Double,
)
