/*
 * Holds one client-side chat message with its sender, text, timestamps and delivery status.
 */
package vet.inpulse.chat.client.models

import kotlin.time.Instant

data class StreamChatMessage(
    val id: String,
    val userName: String?,
    val email: String?,
    val text: String,
    val fromId: String,
    val deletedAt: Instant?,
    val updatedAt: Instant,
    val sentAt: Instant,
    val status: StreamChatMessageStatus,
) {
    /**
     * Set once at construction: true whenever updatedAt differs from sentAt.
     */
    val isEdited = sentAt != updatedAt
}
