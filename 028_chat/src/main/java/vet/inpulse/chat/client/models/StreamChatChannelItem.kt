/*
 * Summarizes one channel for list display: identity and type, optional last message, members,
 * unread count, mute state, last read time and optional telemedicine report metadata.
 */
package vet.inpulse.chat.client.models

import kotlin.time.Instant
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

/**
 * Domain-level channel summary emitted by [StreamChatClient.observeChannels].
 */
data class StreamChatChannelItem(
    val cid: String,
    val type: String,
    val name: String?,
    val lastMessage: StreamChatLastMessage?,
    val members: List<StreamChatUserInChannel>,
    val unreadMessages: Int,
    val isMuted: Boolean,
    val lastRead: Instant?,
    val channel_meta_data: IncloudTelemedicineReportRequestDTO?,
) {
    companion object {
        /**
         * Builds a value with empty cid and type, no members, zero unread, not muted and every
         * nullable field null.
         */
        fun empty() = StreamChatChannelItem("", "", null, null, emptyList(), 0, false, null, null)
    }
}
