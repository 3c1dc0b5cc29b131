package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamUserDto

/**
 * Requête de recherche de canaux.
 */
@Serializable
public data class StreamChatQueryChannelsRequest(
    val filter_conditions: Map<String, JsonElement>? = null,
    val limit: Int? = null,
    val member_limit: Int? = null,
    val message_limit: Int? = null,
    val offset: Int? = null,
    val state: Boolean? = null,
    val user: StreamChatUpstreamUserDto? = null,
    val user_id: String? = null,
)
