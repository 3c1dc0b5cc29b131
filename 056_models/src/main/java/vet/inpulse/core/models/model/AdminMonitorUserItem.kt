/*
 * Holds a user's identifier and an email that may be absent.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

data class AdminMonitorUserItem(
    val id: Uuid,
    val email: String?,
)
