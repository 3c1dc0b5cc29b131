package vet.inpulse.signalstore

/**
 * Row of the Record table; patient and metadata hold JSON text, finished the end time in epoch
 * milliseconds or null while the record is open.
 */
public data class Record(
  public val id: String,
  public val patient: String?,
  public val finished: Long?,
  public val metadata: String?,
)
