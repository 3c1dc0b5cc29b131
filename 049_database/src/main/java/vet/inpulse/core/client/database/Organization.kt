/*
 * Organization row keyed by a Uuid stored as a string column.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class Organization(
  val id: Uuid,
) {
  class Adapter(
    val idAdapter: ColumnAdapter<Uuid, String>,
  )
}
