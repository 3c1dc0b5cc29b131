/*
 * Groups two optional privacy toggles; each defaults to null, so either may be absent.
 */
package vet.inpulse.chat.api.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatPrivacySettingsDto(
    val typing_indicators: StreamChatTypingIndicatorsDto? = null,
    val read_receipts: StreamChatReadReceiptsDto? = null
)
