/*
 * Maps each chat REST endpoint onto one shared Ktor client and turns every response into a Result.
 * The shared client is derived once from the given HttpClient and adds JSON negotiation, logging,
 * bearer auth and a default request that carries the root URL, api key and auth-type header. Each
 * override builds a relative path, attaches a JSON body through jsonBody or query parameters, and
 * passes the request to call, which checks the status and decodes the body. The search and users
 * queries differ from the rest: they send their JSON as a "payload" query parameter instead of a
 * body.
 */
package vet.inpulse.chat.api.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vet.inpulse.chat.api.StreamChatApi
import vet.inpulse.chat.api.chatLogModule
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
import vet.inpulse.chat.api.token.ChatTokenProvider
import vet.inpulse.shared.log.LoggerInterface

/**
 * The chat service's REST calls over Ktor. Every request goes to [rootUrl] with the api key as a
 * query parameter and the user's token as a bearer token; the token comes from [tokenProvider]
 * and is asked for again when the service answers 401. A call that fails, or answers with a
 * non-success status, comes back as a failed Result carrying a [StreamChatApiException].
 */
class StreamChatApiKtor(
    httpClient: HttpClient,
    private val apiKey: String,
    val tokenProvider: ChatTokenProvider,
    private val rootUrl: Url,
) : StreamChatApi {

    val logger: LoggerInterface = chatLogModule.getLogger("StreamChatApi")

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack without failing the decode.
     * Because explicitNulls is false, null properties are left out of encoded requests, and absent
     * fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * config returns a new client that shares the given client's engine and adds these plugins;
     * the HttpClient passed in keeps its own setup.
     */
    private val client: HttpClient = httpClient.config {
        // Non-2xx answers then come back as ordinary responses instead of exceptions, so call can
        // read the error body into a StreamChatApiException.
        expectSuccess = false
        install(ContentNegotiation) {
            json(json)
        }
        install(Logging) {
            logger = KtorChatLogger(this@StreamChatApiKtor)
            level = LogLevel.INFO
        }
        // Ktor's bearer provider loads a token before requests and, after a 401 bearer challenge,
        // refreshes the token and retries the request once.
        install(Auth) {
            bearer {
                loadTokens(TokenLoader(this@StreamChatApiKtor))
                refreshTokens(TokenRefresher(this@StreamChatApiKtor))
            }
        }
        defaultRequest {
            url(rootUrl.toString().trimEnd('/') + "/")
            // The api key is added to every request, alongside any per-call parameters.
            url.parameters.append("api_key", apiKey)
            header("stream-auth-type", "jwt")
        }
    }

    override suspend fun createChannel(
        type: String,
        request: StreamChatSendMessageRequest
    ): Result<StreamChatSendMessageResponse> = call {
        client.post("channels/$type/query") { jsonBody(request) }
    }

    override suspend fun queryChannels(
        connectionId: String,
        request: StreamChatQueryChannelsRequest
    ): Result<StreamChatQueryChannelsResponse> = call {
        client.post("channels") {
            connectionId(connectionId)
            jsonBody(request)
        }
    }

    override suspend fun queryChannel(
        type: String,
        id: String,
        request: StreamChatQueryChannelRequest
    ): Result<StreamChatChannelResponse> = call {
        client.post("channels/$type/$id/query") { jsonBody(request) }
    }

    override suspend fun markChannelAsUnread(
        type: String,
        id: String,
        request: StreamChatMarkUnreadRequest
    ): Result<StreamChatCompletableResponse> = call {
        client.post("channels/$type/$id/unread") { jsonBody(request) }
    }

    override suspend fun deleteChannel(
        type: String,
        channelId: String
    ): Result<StreamChatDeleteChannelResponse> = call {
        client.delete("channels/$type/$channelId")
    }

    override suspend fun markChannelAsRead(
        request: StreamChatMarkChannelReadRequest
    ): Result<StreamChatCompletableResponse> = call {
        client.post("channels/read") { jsonBody(request) }
    }

    override suspend fun sendMessage(
        type: String,
        channelId: String,
        request: StreamChatSendMessageRequest
    ): Result<StreamChatSendMessageResponse> = call {
        client.post("channels/$type/$channelId/message") { jsonBody(request) }
    }

    override suspend fun getMessage(messageId: String): Result<StreamChatMessageResponse> = call {
        client.get("messages/$messageId")
    }

    override suspend fun getManyMessages(
        type: String,
        channelId: String,
        messagesIds: List<String>
    ): Result<StreamChatGetManyMessagesResponse> = call {
        client.get("channels/$type/$channelId/messages") {
            // Ids are sent comma-joined, so ["a","b"] becomes ids=a,b, and an empty list sends an
            // empty ids value.
            parameter("ids", messagesIds.joinToString(","))
        }
    }

    override suspend fun searchMessages(
        filter_conditions: Map<String, String>,
        limit: Int,
        message_filter_conditions: Map<String, String>,
        next: String,
        offset: Int,
        query: String,
        sort: List<SortItem>
    ): Result<StreamChatSearchResponse> = call {
        // The search parameters travel as one JSON document in the "payload" query parameter.
        val payload = buildJsonObject {
            put("filter_conditions", json.encodeToJsonElement(filter_conditions))
            put("message_filter_conditions", json.encodeToJsonElement(message_filter_conditions))
            put("limit", limit)
            put("offset", offset)
            put("query", query)
            // The next cursor is left out when empty, so a first-page search carries no cursor
            // field.
            if (next.isNotEmpty()) put("next", next)
            put("sort", json.encodeToJsonElement(sort))
        }
        // The compact JSON text is URL-encoded by Ktor as a single query value.
        client.get("search") { parameter("payload", payload.toString()) }
    }

    override suspend fun updateMessage(
        messageId: String,
        request: StreamChatPartialMessageUpdateRequest
    ): Result<StreamChatMessageResponse> = call {
        client.put("messages/$messageId") { jsonBody(request) }
    }

    override suspend fun deleteMessage(
        messageId: String,
        hard: Boolean?
    ): Result<StreamChatMessageResponse> = call {
        client.delete("messages/$messageId") {
            // When hard is null, the parameter is omitted and the server decides the delete mode.
            hard?.let { parameter("hard", it) }
        }
    }

    override suspend fun sendReaction(
        messageId: String,
        request: StreamChatSendReactionRequest
    ): Result<StreamChatSendReactionResponse> = call {
        client.post("messages/$messageId/reaction") { jsonBody(request) }
    }

    override suspend fun deleteReaction(
        messageId: String,
        reactionType: String
    ): Result<StreamChatMessageResponse> = call {
        client.delete("messages/$messageId/reaction/$reactionType")
    }

    override suspend fun getReactions(
        messageId: String,
        offset: Int,
        limit: Int
    ): Result<StreamChatGetReactionsResponse> = call {
        client.get("messages/$messageId/reactions") {
            parameter("offset", offset)
            parameter("limit", limit)
        }
    }

    override suspend fun markMessageAsRead(
        type: String,
        id: String,
        request: StreamChatMarkReadRequest
    ): Result<StreamChatCompletableResponse> = call {
        client.post("channels/$type/$id/read") { jsonBody(request) }
    }

    override suspend fun queryUsers(payload: StreamChatQueryUsersRequest): Result<StreamChatQueryUsersResponse> = call {
        // The same json instance encodes the payload, so its null fields are left out here as
        // well.
        client.get("users") { parameter("payload", json.encodeToString(payload)) }
    }

    override suspend fun updateUsers(
        connectionId: String,
        request: StreamChatUpdateUsersRequest
    ): Result<StreamChatUpdateUsersResponse> = call {
        client.post("users") {
            connectionId(connectionId)
            jsonBody(request)
        }
    }

    override suspend fun createGuest(request: StreamChatGuestUserRequest): Result<StreamChatTokenResponse> = call {
        client.post("guest") { jsonBody(request) }
    }

    override suspend fun queryThreads(request: StreamChatQueryThreadsRequest): Result<StreamChatQueryThreadsResponse> = call {
        client.post("threads") { jsonBody(request) }
    }

    override suspend fun getThread(
        messageId: String,
        options: Map<String, String>
    ): Result<StreamChatGetThreadResponse> = call {
        client.get("threads/$messageId") {
            // Each option becomes its own query parameter, using the map key as the parameter
            // name.
            options.forEach { (key, value) -> parameter(key, value) }
        }
    }

    /**
     * Sets or unsets single fields of the given users, leaving their other fields as they are.
     */
    suspend fun patchUser(request: UpdateUsersPartialRequest): Result<UpdateUsersPartialResponse> = call {
        client.patch("users") { jsonBody(request) }
    }

    /**
     * The reified type lets setBody keep the body's type for ContentNegotiation. The JSON content
     * type must be set for the JSON converter to serialize the body.
     */
    private inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // An empty id is left out, since the calls work without a realtime connection.
    private fun HttpRequestBuilder.connectionId(connectionId: String) {
        if (connectionId.isNotEmpty()) parameter("connection_id", connectionId)
    }

    /**
     * The request runs inside runCatching, so a transport error, a non-success status and a decode
     * failure all end up as a failed Result. For example, a 404 with body {"message":"channel
     * missing"} yields StreamChatApiException(404, that text).
     */
    private suspend inline fun <reified T> call(crossinline request: suspend () -> HttpResponse): Result<T> =
        runCatching {
            val response = request()
            if (!response.status.isSuccess()) {
                throw StreamChatApiException(response.status.value, response.bodyAsText())
            }
            // The body is decoded through ContentNegotiation with the json settings above.
            response.body<T>()
        }
}

/**
 * A chat call the service answered with a non-success status; body is the service's error text.
 */
class StreamChatApiException(val status: Int, val body: String) :
    Exception("Chat API call failed with status $status: $body")
