/*
 * Decodes a search reply holding a duration string, the result entries and a warning object.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization rejects any reply that lacks one of them.
 */
@Serializable
data class StreamChatSearchResponse(
    val duration: String,
    val results: List<StreamChatSearchResults>,
    val results_warning: StreamChatSearchWarning
)
