/*
 * Wraps one required flag; decoding fails if enabled is missing.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatReadReceiptsDto(
    val enabled: Boolean
)
