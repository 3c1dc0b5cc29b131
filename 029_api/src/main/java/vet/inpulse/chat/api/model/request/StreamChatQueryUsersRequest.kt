/*
 * Carries a user query's filters and paging, serialized with its snake_case property names as the
 * JSON keys.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

/**
 * Only filter_conditions, offset and limit must be given; the other fields default to null.
 */
@Serializable
data class StreamChatQueryUsersRequest(
    val filter_conditions: Map<String, String>,
    val offset: Int,
    val limit: Int,
    val sort: List<Map<String, String>>? = null,
    val presence: Boolean? = null,
    val user: QueryUserFilter? = null,
)
