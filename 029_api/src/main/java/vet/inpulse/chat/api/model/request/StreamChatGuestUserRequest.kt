/*
 * Models a serializable request body that nests a guest user's id and name under one user field.
 */
package vet.inpulse.chat.api.model.request

import kotlinx.serialization.Serializable

@Serializable
data class StreamChatGuestUserRequest(
    val user: GuestUser,
) {
    @Serializable
    data class GuestUser(
        val id: String,
        val name: String,
    )

    companion object {
        /**
         * Builds the nested GuestUser so callers pass only two strings.
         */
        fun create(id: String, name: String): StreamChatGuestUserRequest =
            StreamChatGuestUserRequest(
                user = GuestUser(id = id, name = name),
            )
    }
}
