/*
 * Owner row with contact details plus sync fields: last-modified time, server sync time and sync
 * error.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class OwnerEntity(
  val id: Uuid,
  val name: String,
  val gender: Int?,
  val email: String?,
  val address: String?,
  val orgId: Uuid?,
  val lastModified: Long,
  val deleted: Boolean,
  val serverLastSyncTime: Long,
  val syncError: String?,
  val registrationType: String?,
  val registrationValue: String?,
  val phoneNumbers: String?,
  val extraData: String?,
) {
  /**
   * Only id, orgId and gender take adapters: each Uuid maps to a String, and gender maps from Int
   * to Long.
   */
  class Adapter(
    val idAdapter: ColumnAdapter<Uuid, String>,
    val genderAdapter: ColumnAdapter<Int, Long>,
    val orgIdAdapter: ColumnAdapter<Uuid, String>,
  )
}
