/*
 * Row holding a named configuration value, optionally tied to an organization.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class OrgConfigurationEntity(
  val organizationId: Uuid?,
  val configuration: String,
  val value_: String?,
) {
  /**
   * Converts the organization Uuid to and from its stored string form.
   */
  class Adapter(
    val organizationIdAdapter: ColumnAdapter<Uuid, String>,
  )
}
