/*
 * Serializable reply to a notification-creation request, carrying a single unsigned id.
 */
package vet.inpulse.notifier

import kotlinx.serialization.Serializable

@Serializable
data class CreateNotificationResponse(
    val id: UInt,
)
