/*
 * One required enabled flag, nested under the privacy settings' typing_indicators field.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatTypingIndicatorsDto(val enabled: Boolean)
