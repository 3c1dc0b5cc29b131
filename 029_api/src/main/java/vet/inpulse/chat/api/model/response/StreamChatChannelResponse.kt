/*
 * Models a channel payload decoded with kotlinx.serialization, grouping the channel record with
 * its member, message, read-state and watcher lists, using snake_case property names as the JSON
 * keys.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamChannelDto
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMemberDto
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamUserDto
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamUserReadDto

/**
 * Every property has a default, so a payload missing any key still decodes; hidden becomes false
 * when absent but null when sent as null.
 */
@Serializable
data class StreamChatChannelResponse(
    val channel: StreamChatDownstreamChannelDto? = null,
    val hidden: Boolean? = false,
    val members: List<StreamChatDownstreamMemberDto> = emptyList(),
    val membership: StreamChatDownstreamMemberDto? = null,
    val messages: List<StreamChatDownstreamMessageDto> = emptyList(),
    val pinned_messages: List<StreamChatDownstreamMessageDto> = emptyList(),
    val read: List<StreamChatDownstreamUserReadDto> = emptyList(),
    val watcher_count: Int = 0,
    val watchers: List<StreamChatDownstreamUserDto> = emptyList(),
)
