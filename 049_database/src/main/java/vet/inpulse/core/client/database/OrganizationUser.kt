/*
 * Links a user account to an organization whose Uuid id is stored as text.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

data class OrganizationUser(
  val userAccountId: String,
  val organizationId: Uuid,
) {
  class Adapter(
    val organizationIdAdapter: ColumnAdapter<Uuid, String>,
  )
}
