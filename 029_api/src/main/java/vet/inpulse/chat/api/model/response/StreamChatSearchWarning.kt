/*
 * Serializable warning pair whose snake_case property names are used as the serialized keys.
 */
package vet.inpulse.chat.api.model.response

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatSearchWarning(
        val warning_code: Int,
        val warning_description: String,
)
