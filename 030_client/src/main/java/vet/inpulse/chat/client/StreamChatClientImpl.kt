/*
 * Turns the chat API's channel, message and user endpoints into client models for the user named
 * by myselfId. One-shot queries hand their responses to the private mappers at the bottom of the
 * class. The observe functions wrap those queries in channelFlow loops that re-query after a delay
 * until the flow is closed or cancelled. Read status comes from other members' last-read message
 * ids, matched against the fetched messages' creation times. Channel ids are "type:id" strings
 * that are split before each per-channel request, while writes go straight to the api field.
 */
package vet.inpulse.chat.client

import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.time.Instant
import kotlin.uuid.Uuid
import vet.inpulse.chat.api.chatLogModule
import vet.inpulse.chat.api.impl.StreamChatApiKtor
import vet.inpulse.chat.api.impl.UpdateUserPartialRequest
import vet.inpulse.chat.api.impl.UpdateUsersPartialRequest
import vet.inpulse.chat.api.impl.UpdateUsersPartialResponse
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMemberDto
import vet.inpulse.chat.api.model.dto.StreamChatDownstreamMessageDto
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamMessageDto
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto
import vet.inpulse.chat.api.model.request.StreamChatMarkReadRequest
import vet.inpulse.chat.api.model.request.StreamChatMessageLimit
import vet.inpulse.chat.api.model.request.StreamChatQueryChannelRequest
import vet.inpulse.chat.api.model.request.StreamChatQueryChannelsRequest
import vet.inpulse.chat.api.model.request.StreamChatSendMessageRequest
import vet.inpulse.chat.api.model.response.StreamChatChannelResponse
import vet.inpulse.chat.api.model.response.StreamChatCompletableResponse
import vet.inpulse.chat.api.token.ChatTokenProvider
import vet.inpulse.chat.client.models.StreamChatChannelItem
import vet.inpulse.chat.client.models.StreamChatLastMessage
import vet.inpulse.chat.client.models.StreamChatMessage
import vet.inpulse.chat.client.models.StreamChatMessageStatus
import vet.inpulse.chat.client.models.StreamChatUser
import vet.inpulse.chat.client.models.StreamChatUserInChannel

/**
 * Used only by the two observe loops that log failures; the other loops drop failures silently.
 */
private val logger = chatLogModule.getLogger("StreamChatClientImpl")

class StreamChatClientImpl(
    override val myselfId: String,
    tokenProvider: ChatTokenProvider,
    httpClient: HttpClient,
    apiKey: String,
    rootUrl: Url = Url("https://chat.stream-io-api.com")
) : StreamChatClient {
    // Built once from the constructor arguments; every request in this class goes through it,
    // including the per-channel getMessage lookups made while mapping channels.
    override val api: StreamChatApiKtor = StreamChatApiKtor(
        httpClient = httpClient,
        apiKey = apiKey,
        tokenProvider = tokenProvider,
        rootUrl = rootUrl,
    )

    override suspend fun getChannels(): Result<List<StreamChatChannelItem>> {
        // Selects the channels whose members include myselfId, using the "$in" operator on the
        // members field.
        val filter = buildJsonObject {
            putJsonObject("members") {
                putJsonArray("\$in") {
                    add(JsonPrimitive(myselfId))
                }
            }
        }
        // API failures pass through unchanged via Result.map. Each returned channel runs
        // toChannel, which can make one extra getMessage request per channel that has a last-read
        // id.
        return api.queryChannels("", StreamChatQueryChannelsRequest(filter, null, null, 1))
            .map { response ->
                response.channels.map { channel -> channel.toChannel() }
            }
    }

    // Re-queries every 3 seconds; a failed query emits nothing and the loop simply waits and tries
    // again.
    override fun observeChannels(): Flow<List<StreamChatChannelItem>> = channelFlow {
        while (!isClosedForSend) {
            getChannels().onSuccess { send(it) }
            delay(3_000)
        }
    }

    override suspend fun getMessages(
        channelId: String,
        offset: Int,
        limit: Int
    ): Result<List<StreamChatMessage>> {
        // "messaging:abcd" splits into type "messaging" and id "abcd". Parts after the second are
        // ignored by the destructuring, so "a:b:c" uses id "b". An invalid id throws here instead
        // of returning a failed Result.
        val cid = channelId.split(":")
        require(cid.size >= 2) { "CID must contain `type` and `id` separated by `:`. Example: `messaging:abcd`" }
        val (type, id) = cid
        return api.queryChannel(type, id, StreamChatQueryChannelRequest(
            null,
            true,
            StreamChatMessageLimit(offset, limit)
        ))
            .map { response ->
                val lastRead = response.read
                    .filterNot { it.user.id == myselfId }
                    .map { it.last_read_message_id }
                    .mapNotNull { lastReadId ->
                        response.messages.firstOrNull { message -> message.id == lastReadId }
                    }
                    .minOfOrNull { Instant.parse(it.created_at) }
                    ?: Instant.DISTANT_PAST
                // lastRead is the earliest creation time among the other readers' last-read
                // messages that appear in this page. Example: readers at 10:00 and 10:05 give
                // 10:00, so my 09:59 message is Read and my 10:03 one is Sent. With no match it is
                // DISTANT_PAST and none of my messages count as read.
                response.messages.map {
                    it.toMessage(lastRead)
                }
            }
    }

    // Calls getMessages with the default offset and limit declared on the interface. An invalid
    // channelId makes getMessages throw, which ends the flow with that exception before onFailure
    // can see it.
    override fun observeMessages(channelId: String): Flow<List<StreamChatMessage>> =
        channelFlow {
            val maxRetries = 3
            val baseDelayMs = 3_000L
            var retryCount = 0

            while (!isClosedForSend) {
                getMessages(channelId)
                    .onSuccess {
                        send(it)
                        // Resets the retry count so the next failure starts again at the base
                        // delay.
                        retryCount = 0

                        delay(baseDelayMs)
                    }
                    .onFailure { error ->
                        logger.e(error) { "An error occurred while observing messages for channel $channelId: ${error.message}" }
                        retryCount++

                        // Exponential backoff for the first retries, capped at 30 seconds
                        val delayMs =
                            if (retryCount <= maxRetries) {
                                // retryCount 1, 2 and 3 give 3000, 6000 and 12000 ms. From the
                                // fourth consecutive failure the delay drops back to 3000 ms, so
                                // the 30-second cap is never reached with these constants.
                                minOf(baseDelayMs * (1 shl (retryCount - 1)), 30_000L)
                            } else {
                                baseDelayMs
                            }
                        delay(delayMs)
                    }
            }
        }

    // Unlike getMessages and sendTextMessage, bad input comes back as a failed Result rather than
    // a thrown exception.
    override suspend fun markMessagesReadUpTo(
        channelId: String,
        messageId: String,
        user: StreamChatUser
    ): Result<StreamChatCompletableResponse> {
        val cid = channelId.split(":")
        if (cid.size < 2) {
            return Result.failure(IllegalArgumentException("Invalid channelId: $channelId"))
        }
        val (type, id) = cid
        if (messageId.isBlank()) {
            return Result.failure(IllegalArgumentException("messageId cant be empty"))
        }

        // The user id is always myselfId; only the profile fields are taken from the passed user.
        val userDto = StreamChatUpstreamUserDto(
            id = myselfId,
            image = user.avatarUrl,
            language = user.language,
            privacy_settings = user.privacy_settings,
            role = user.role,
            teams = user.teams,
            display_name = user.name,
            email = user.email,
        )

        return api.markMessageAsRead(
            type = type,
            id = id,
            request = StreamChatMarkReadRequest(
                messageId = messageId,
                user = userDto,
                userId = myselfId,
            )
        )
    }

    override suspend fun sendTextMessage(channelId: String, text: String, messageId: String?): String {
        val cid = channelId.split(":")
        require(cid.size >= 2) { "CID must contain `type` and `id` separated by `:`. Example: `messaging:abcd`" }
        val (type, id) = cid
        // The returned id is the one sent in the request: the caller's if given, otherwise a
        // freshly generated random UUID.
        val finalMessageId = messageId ?: Uuid.random().toString()
        api.sendMessage(
            type = type,
            channelId = id,
            request = StreamChatSendMessageRequest(
                message = StreamChatUpstreamMessageDto(
                    id = finalMessageId,
                    text = text
                )
            )
        )
        return finalMessageId
    }

    override suspend fun deleteMessage(messageId: String, hard: Boolean) {
        api.deleteMessage(messageId, hard)
    }

    // Matches the channel by exact cid. An API failure returns early through getOrElse, and an
    // empty result becomes NoSuchElementException.
    override suspend fun getChannelInfo(channelId: String): Result<StreamChatChannelItem> {
        val filter = buildJsonObject {
            put("cid", JsonPrimitive(channelId))
        }
        val channelResponse = api.queryChannels(
            "",
            StreamChatQueryChannelsRequest(filter, 1, null, 0)
        ).getOrElse { return Result.failure(it) }

        val channelsInfo = channelResponse.channels.firstOrNull()
            ?: return Result.failure(NoSuchElementException("Channel with cid '$channelId' not found."))
        return Result.success(channelsInfo.toChannel())
    }

    // Failures are logged and the loop keeps the same 3-second interval, with no backoff.
    override fun observeChannelInfo(channelId: String): Flow<StreamChatChannelItem> = channelFlow {
        while (!isClosedForSend) {
            getChannelInfo(channelId)
                .onSuccess { channel ->
                    send(channel)
                }
                .onFailure { error ->
                    logger.e(error) { "An error occurred while observing channel ${error.message}" }
                }
            delay(3_000)
        }
    }

    // Partial update that sets only the image field on the current user.
    override suspend fun setUserImage(url: String): Result<UpdateUsersPartialResponse> = api.patchUser(
        UpdateUsersPartialRequest(listOf(
            UpdateUserPartialRequest(
                id = myselfId,
                set = mapOf("image" to url)
            )
        ))
    )

    // Partial update that sets only the name field on the current user.
    override suspend fun setUserName(name: String): Result<UpdateUsersPartialResponse> = api.patchUser(
        UpdateUsersPartialRequest(listOf(
            UpdateUserPartialRequest(
                id = myselfId,
                set = mapOf("name" to name)
            )
        ))
    )

    suspend fun connect() {

    }

    fun disconnect() {

    }

    // user.image fills both userAvatarUrl and avatarUrl.
    private fun StreamChatDownstreamMemberDto.toUserInChannel() = StreamChatUserInChannel(
        id = user.id,
        name = user.display_name,
        email = user.email,
        channelRole = channel_role,
        userAvatarUrl = user.image,
        invisible = user.invisible,
        isOnline = user.online,
        userLanguage = user.language,
        avatarUrl = user.image,
        userPrivacySettingsDto = user.privacy_settings
    )

    private suspend fun StreamChatChannelResponse.toChannel(): StreamChatChannelItem {
        // The current user's own read entry. Without one, unread count is 0 and lastRead stays
        // null.
        val unread = read.firstOrNull { it.user.id == myselfId }
        val lastReadMessageId = unread?.last_read_message_id
        val unreadMessagesCount = unread?.unread_messages ?: 0

        // Needs a separate getMessage request to learn when the last-read message was created. A
        // failed request, a missing message or an exception, including a parse error, all yield
        // null.
        val lastReadDate = try {
            lastReadMessageId?.let { lastReadMessageId ->
                val response = api.getMessage(lastReadMessageId)
                response.getOrNull()?.message?.created_at
            }?.let { Instant.parse(it) }
        } catch (e: Exception) {
            null
        }

        // Only the last element of the channel's messages list is shown as the preview; an empty
        // list gives a null lastMessage.
        val lastMessage = messages.lastOrNull()?.let { dto ->
            val isMine = dto.user.id == myselfId
            // sentAt uses updated_at, so an edited message shows its edit time. The read check
            // below uses created_at.
            val date = Instant.parse(dto.updated_at)
            if (!isMine) {
                // The sender label falls back to the email when the display name is null or blank.
                StreamChatLastMessage.Other(
                    text = dto.text,
                    sentAt = date,
                    userName = (dto.user.display_name ?: "")
                        .ifBlank { dto.user.email }
                )
            } else {
                // Each other reader is compared using that reader's own last-read message, looked
                // up in the channel's fetched messages. A reader whose last-read message is not
                // among them counts as not having read it. With no other readers, all() is true
                // and the message is Read.
                val createdAt = Instant.parse(dto.created_at)
                val allOthersRead = this.read
                    .filterNot { it.user.id == myselfId }
                    .all { otherRead ->
                        val otherReadDate = messages
                            .firstOrNull { it.id == otherRead.last_read_message_id }
                            ?.let { Instant.parse(it.created_at) }
                        (otherReadDate ?: Instant.DISTANT_PAST) >= createdAt
                    }
                StreamChatLastMessage.Mine(
                    text = dto.text,
                    sentAt = date,
                    status = if (allOthersRead) StreamChatMessageStatus.Read else StreamChatMessageStatus.Sent
                )
            }
        }

        // A response without a channel object throws here. Because toChannel runs inside
        // Result.map, the exception escapes the caller instead of becoming a failed Result.
        val channelDto = channel!!

        return StreamChatChannelItem(
            cid = channelDto.cid,
            type = channelDto.type,
            name = channelDto.name,
            members = members.map { it.toUserInChannel() },
            lastRead = lastReadDate,
            lastMessage = lastMessage,
            unreadMessages = unreadMessagesCount,
            isMuted = membership?.notifications_muted == true,
            channel_meta_data = channel?.channel_meta_data
        )
    }

    // Status rule: my messages created after lastRead are Sent, my messages at or before it are
    // Read, and anyone else's are Received. deletedAt stays null when deleted_at is absent.
    private fun StreamChatDownstreamMessageDto.toMessage(lastRead: Instant): StreamChatMessage {
        val date = Instant.parse(created_at)
        val dateUpdated = Instant.parse(updated_at)
        val dateDeleted = deleted_at?.let { Instant.parse(it) }
        val isMine = user.id == myselfId
        return StreamChatMessage(
            id = id,
            userName = user.display_name,
            text = text,
            email = user.email,
            sentAt = date,
            fromId = user.id,
            updatedAt = dateUpdated,
            deletedAt = dateDeleted,
            status = if (isMine && date > lastRead) {
                StreamChatMessageStatus.Sent
            } else if (isMine && date <= lastRead) {
                StreamChatMessageStatus.Read
            } else {
                StreamChatMessageStatus.Received
            },
        )
    }
}
