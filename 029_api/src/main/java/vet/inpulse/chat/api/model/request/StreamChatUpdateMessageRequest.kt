/*
 * Module-internal serializable body that nests one upstream message dto under the message key.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable
import vet.inpulse.chat.api.model.dto.StreamChatUpstreamMessageDto

@Serializable
internal data class StreamChatUpdateMessageRequest(
	val message: StreamChatUpstreamMessageDto,
)
