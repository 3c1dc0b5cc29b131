package vet.inpulse.chat.client

import kotlinx.coroutines.flow.Flow
import vet.inpulse.chat.api.StreamChatApi
import vet.inpulse.chat.api.impl.UpdateUsersPartialResponse
import vet.inpulse.chat.api.model.response.StreamChatCompletableResponse
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatUser

/**
 * Chat operations for one signed-in user; messages sent and reads marked apply to the user
 * identified by myselfId, and api exposes the lower-level calls used underneath.
 */
interface StreamChatClient {
    val myselfId: String
    val api: StreamChatApi

    /** Fetch the channels of the current user once. */
    suspend fun getChannels(): Result<List<StreamChatChannelItem>>

    /**
     * Fetch messages for a channel once, using the given pagination.
     */
    suspend fun getMessages(
        channelId: String,
        offset: Int = 0,
        limit: Int = 1000,
    ): Result<List<StreamChatMessage>>

    /**
     * Returns a flow that emits the messages of a specific channel.
     */
    fun observeMessages(channelId: String): Flow<List<StreamChatMessage>>

    /**
     * Returns a flow that emits the current channel list.
     */
    fun observeChannels(): Flow<List<StreamChatChannelItem>>

    /** Mark the channel's messages as read up to messageId. */
    suspend fun markMessagesReadUpTo(
        channelId: String,
        messageId: String,
        user: StreamChatUser
    ): Result<StreamChatCompletableResponse>

    /**
     * Send a text message to the channel.
     */
    suspend fun sendTextMessage(
        channelId: String,
        text: String,
        messageId: String? = null,
    ): String

    /**
     * No Result wrapper here, so a failed delete surfaces as a thrown exception. hard defaults to
     * false, leaving a soft delete unless a caller asks otherwise.
     */
    suspend fun deleteMessage(
        messageId: String,
        hard: Boolean = false,
    )

    /** Fetch the info of a channel once. */
    suspend fun getChannelInfo(channelId: String): Result<StreamChatChannelItem>

    /**
     * Returns a flow with the info of the channel [channelId].
     */
    fun observeChannelInfo(channelId: String): Flow<StreamChatChannelItem>

    /** Set a new profile picture URL for the current user. */
    suspend fun setUserImage(url: String): Result<UpdateUsersPartialResponse>

    /** Set a new username for the current user. */
    suspend fun setUserName(name: String): Result<UpdateUsersPartialResponse>
}
