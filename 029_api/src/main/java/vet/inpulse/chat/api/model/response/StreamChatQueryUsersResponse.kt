/*
 * Deserializable wrapper for the full user records that a user query returns.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatFullUserResponse

@Serializable
data class StreamChatQueryUsersResponse(val users: List<StreamChatFullUserResponse>)
