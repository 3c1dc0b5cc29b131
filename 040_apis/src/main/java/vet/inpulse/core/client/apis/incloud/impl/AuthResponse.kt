/*
 * Serializable single-field response carrying the authentication token.
 */
package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Token has no default, so decoding fails if it is absent.
 */
@Serializable
@SerialName("vet.inpulse.core.client.apis.incloud.impl.IncloudAuthenticationApiKtor.getAccessToken.AuthResponse")
data class AuthResponse(
    val token: String,
)
