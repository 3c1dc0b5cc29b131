/*
 * Pairs an organization's id and name with an optional user entry.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

data class AdminOrganizationItem(
    val id: Uuid,
    val name: String,
    val user: AdminMonitorUserItem?,
)
