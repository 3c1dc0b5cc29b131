/*
 * Serializable request body carrying an upstream reaction dto and an enforce_unique flag, with
 * property names used as JSON keys.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamReactionDto

@Serializable
data class StreamChatSendReactionRequest(
	val reaction: StreamChatUpstreamReactionDto,
	val enforce_unique: Boolean,
)
