/*
 * Declares the suspending calls a chat client makes on channels, messages, reactions, users and
 * threads, each answering with its outcome wrapped in a Result. Channel calls find a channel by a
 * type string plus an id, message and reaction calls by a message id alone, and most inputs travel
 * as dedicated request objects.
 */
package vet.inpulse.chat.api

import vet.inpulse.chat.api.model.dto.SortItem
import vet.inpulse.chat.api.model.request.StreamChatGuestUserRequest
import vet.inpulse.chat.api.model.request.StreamChatMarkChannelReadRequest
import vet.inpulse.chat.api.model.request.StreamChatMarkReadRequest
import vet.inpulse.chat.api.model.request.StreamChatMarkUnreadRequest
import vet.inpulse.chat.api.model.request.StreamChatPartialMessageUpdateRequest
import vet.inpulse.chat.api.model.request.StreamChatQueryChannelRequest
import vet.inpulse.chat.api.model.request.StreamChatQueryChannelsRequest
import vet.inpulse.chat.api.model.request.StreamChatQueryThreadsRequest
import vet.inpulse.chat.api.model.request.StreamChatQueryUsersRequest
import vet.inpulse.chat.api.model.request.StreamChatSendMessageRequest
import vet.inpulse.chat.api.model.request.StreamChatSendReactionRequest
import vet.inpulse.chat.api.model.request.StreamChatUpdateUsersRequest
import vet.inpulse.chat.api.model.response.StreamChatChannelResponse
import vet.inpulse.chat.api.model.response.StreamChatCompletableResponse
import vet.inpulse.chat.api.model.response.StreamChatDeleteChannelResponse
import vet.inpulse.chat.api.model.response.StreamChatGetManyMessagesResponse
import vet.inpulse.chat.api.model.response.StreamChatGetReactionsResponse
import vet.inpulse.chat.api.model.response.StreamChatGetThreadResponse
import vet.inpulse.chat.api.model.response.StreamChatMessageResponse
import vet.inpulse.chat.api.model.response.StreamChatQueryChannelsResponse
import vet.inpulse.chat.api.model.response.StreamChatQueryThreadsResponse
import vet.inpulse.chat.api.model.response.StreamChatQueryUsersResponse
import vet.inpulse.chat.api.model.response.StreamChatSearchResponse
import vet.inpulse.chat.api.model.response.StreamChatSendMessageResponse
import vet.inpulse.chat.api.model.response.StreamChatSendReactionResponse
import vet.inpulse.chat.api.model.response.StreamChatTokenResponse
import vet.inpulse.chat.api.model.response.StreamChatUpdateUsersResponse

interface StreamChatApi {
    /**
     * Only the channel type is a parameter, and the request and response are the send-message
     * types, so anything else about the new channel travels inside that request.
     */
    suspend fun createChannel(
        type: String,
        request: StreamChatSendMessageRequest
    ): Result<StreamChatSendMessageResponse>

    /**
     * Takes a connection id alongside the query; updateUsers is the only other call that does.
     */
    suspend fun queryChannels(
        connectionId: String,
        request: StreamChatQueryChannelsRequest
    ): Result<StreamChatQueryChannelsResponse>

    /**
     * Needs the channel type and the channel id; the request says whether state and messages come
     * back.
     */
    suspend fun queryChannel(
        type: String,
        id: String,
        request: StreamChatQueryChannelRequest
    ): Result<StreamChatChannelResponse>


    /**
     * Finds the channel by type and id, with the unread details in the request.
     */
    suspend fun markChannelAsUnread(
        type: String,
        id: String,
        request: StreamChatMarkUnreadRequest
    ): Result<StreamChatCompletableResponse>


    /**
     * There is no request body: type and channelId alone pick the channel to delete.
     */
    suspend fun deleteChannel(
        type: String, channelId: String
    ): Result<StreamChatDeleteChannelResponse>

    /**
     * Unlike markChannelAsUnread there is no type or id parameter, so the request alone has to
     * identify what gets marked read.
     */
    suspend fun markChannelAsRead(
        request: StreamChatMarkChannelReadRequest
    ): Result<StreamChatCompletableResponse>

    suspend fun sendMessage(
        type: String,
        channelId: String,
        request: StreamChatSendMessageRequest
    ): Result<StreamChatSendMessageResponse>

    /**
     * Finds a message by its id alone, without a channel type or id.
     */
    suspend fun getMessage(
        messageId: String
    ): Result<StreamChatMessageResponse>

    /**
     * Fetches several messages at once, all within the one channel given by type and channelId.
     */
    suspend fun getManyMessages(
        type: String,
        channelId: String,
        messagesIds: List<String>
    ): Result<StreamChatGetManyMessagesResponse>

    /**
     * Parameters keep snake_case names, next and offset are both passed, and the two condition
     * maps take string values only.
     */
    suspend fun searchMessages(
        filter_conditions: Map<String, String>,
        limit: Int,
        message_filter_conditions: Map<String, String>,
        next: String,
        offset: Int,
        query: String,
        sort: List<SortItem>
    ): Result<StreamChatSearchResponse>

    suspend fun updateMessage(
        messageId: String,
        request: StreamChatPartialMessageUpdateRequest
    ): Result<StreamChatMessageResponse>

    /**
     * hard is nullable, so callers may leave it unset instead of choosing true or false.
     */
    suspend fun deleteMessage(
        messageId: String,
        hard: Boolean?
    ): Result<StreamChatMessageResponse>

    suspend fun sendReaction(
        messageId: String,
        request: StreamChatSendReactionRequest
    ): Result<StreamChatSendReactionResponse>

    /**
     * A reaction is removed by its message id and reactionType, with no reaction id involved.
     */
    suspend fun deleteReaction(
        messageId: String,
        reactionType: String
    ): Result<StreamChatMessageResponse>

    suspend fun getReactions(
        messageId: String,
        offset: Int,
        limit: Int
    ): Result<StreamChatGetReactionsResponse>

    /**
     * The message is not a parameter despite the name: the call takes the channel type and id plus
     * a read request.
     */
    suspend fun markMessageAsRead(
        type: String,
        id: String,
        request: StreamChatMarkReadRequest
    ): Result<StreamChatCompletableResponse>

    suspend fun queryUsers(payload: StreamChatQueryUsersRequest): Result<StreamChatQueryUsersResponse>

    suspend fun updateUsers(
        connectionId: String, request: StreamChatUpdateUsersRequest
    ): Result<StreamChatUpdateUsersResponse>

    /**
     * Guest creation answers with a token response rather than a user response.
     */
    suspend fun createGuest(request: StreamChatGuestUserRequest): Result<StreamChatTokenResponse>

    suspend fun queryThreads(request: StreamChatQueryThreadsRequest): Result<StreamChatQueryThreadsResponse>

    /**
     * Extra thread options go in as a flat string-to-string map.
     */
    suspend fun getThread(
        messageId: String,
        options: Map<String, String>
    ): Result<StreamChatGetThreadResponse>
}
