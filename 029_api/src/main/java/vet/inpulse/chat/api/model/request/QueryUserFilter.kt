package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

/**
 * The user a users query is made on behalf of.
 */
@Serializable
data class QueryUserFilter(
    val id: String,
)
