package vet.inpulse.chat.api.impl

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatFullUserResponse

/**
 * Response после обновления пользователей.
 */
@Serializable
data class UpdateUsersPartialResponse(
    val users: Map<String, StreamChatFullUserResponse>,
    val membership_deletion_task_id: String
)
