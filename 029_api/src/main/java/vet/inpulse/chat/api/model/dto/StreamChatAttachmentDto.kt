package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

/**
 * A file, image or link attached to a message. Every field defaults to null, so an attachment of
 * any kind decodes.
 */
@Serializable
data class StreamChatAttachmentDto(
    val type: String? = null,
    val title: String? = null,
    val text: String? = null,
    val asset_url: String? = null,
    val image_url: String? = null,
    val thumb_url: String? = null,
    val mime_type: String? = null,
    val file_size: Long? = null,
)
