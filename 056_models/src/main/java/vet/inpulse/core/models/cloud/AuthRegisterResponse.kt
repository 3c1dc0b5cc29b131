/*
 * Registration reply holding a message string and an integer code.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.Serializable

@Serializable
public data class AuthRegisterResponse(
    val message: String,
    val code: Int,
)
