package vet.inpulse.signalstore

/**
 * PPG pulse timestamps as appended during acquisition, one raw 8-byte long per pulse in data_.
 */
public data class PpgPulseV1Uncompressed(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val data_: ByteArray,
)
