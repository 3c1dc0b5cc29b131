/*
 * Holds one numbered chunk of red and ir sample bytes for a ppg_id, with a sample count.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class PpgDataV1(
  public val ppg_id: String,
  public val sequence: Long,
  public val samples: Long,
  public val storage: Storage,
  public val red: ByteArray,
  public val ir: ByteArray,
 ) {
  /**
   * Maps Storage to and from its String column form.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
