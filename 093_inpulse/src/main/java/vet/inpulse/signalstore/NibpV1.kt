/*
 * Holds one record's timestamped entry with raw bytes, a deflation start index and a sampling
 * rate.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class NibpV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp: Long,
  public val start_deflation_index: Long,
  public val storage: Storage,
  public val data_: ByteArray,
  public val sampling_rate: Double,
 ) {
  /**
   * Its ColumnAdapter encodes Storage to a String column value and decodes it back.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
