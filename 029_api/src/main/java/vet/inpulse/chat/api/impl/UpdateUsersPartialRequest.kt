/*
 * Serializable batch body that carries several single-user partial updates in one list.
 */
package vet.inpulse.chat.api.impl

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUsersPartialRequest(
    val users: List<UpdateUserPartialRequest>
)
