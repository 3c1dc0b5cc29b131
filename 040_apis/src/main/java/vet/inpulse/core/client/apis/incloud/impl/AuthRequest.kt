/*
 * Serializable username and password pair for authentication.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An explicit SerialName keeps the serialized name fixed even if the class moves.
 */
@Serializable
@SerialName("vet.inpulse.core.client.apis.incloud.impl.IncloudAuthenticationApiKtor.getAccessToken.AuthRequest")
data class AuthRequest(
    val username: String,
    val password: String
)
