/*
 * Holds one chat channel decoded from JSON, with snake_case property names matching the incoming
 * keys directly.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

/**
 * Properties with defaults may be missing from the input, but with default Json settings every
 * other key must be present, even the nullable ones, or decoding fails.
 */
@Serializable
data class StreamChatDownstreamChannelDto(
    val cid: String,
    val created_at: String?,
    val created_by: StreamChatDownstreamUserDto?,
    val id: String,
    val type: String,
    val name: String? = null,
    val image: String? = null,
    val frozen: Boolean,
    val last_message_at: String? = null,
    val deleted_at: String? = null,
    val updated_at: String?,
    val member_count: Int = 0,
    val messages: List<StreamChatDownstreamMessageDto> = emptyList(),
    val members: List<StreamChatDownstreamMemberDto> = emptyList(),
    val team: String = "",
    val cooldown: Int = 0,
    val channel_meta_data: IncloudTelemedicineReportRequestDTO? = null
)
