package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable

// Response that returns only the duration
@Serializable
data class StreamChatCompletableResponse(
    val duration: String,
)
