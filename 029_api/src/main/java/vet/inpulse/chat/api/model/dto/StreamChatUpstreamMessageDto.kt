/*
 * A serializable chat-message data class whose nullable fields all default to null, so callers set
 * only the fields they need.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * Serialized keys equal the snake_case property names, such as mentioned_users, since no
 * SerialName overrides them.
 */
@Serializable
data class StreamChatUpstreamMessageDto (
    val attachments: List<StreamChatAttachmentDto>?=null,
    val html: String?=null,
    val id: String?=null,
    val mentioned_users: List<String>?=null,
    val parent_id: String?=null,
    val quoted_message_id: String?=null,
    val show_in_channel: Boolean?=null,
    val silent: Boolean?=null,
    val text: String?=null,
    val type: String?=null,
    val user: StreamChatUpstreamUserDto?=null
)
