/*
 * Holds raw pulse bytes tied to a record_id, whose Storage value Adapter converts to and from
 * text.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class PpgPulseV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val storage: Storage,
  public val data_: ByteArray,
 ) {
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
