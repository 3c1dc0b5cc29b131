/*
 * Serializable OIDC token response whose snake_case properties mirror the JSON keys; refresh_token
 * and scope may be null.
 */
package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.Serializable

@Serializable
data class OidcToken(
    val token_type: String,
    val access_token: String,
    val id_token: String,
    val expires_in: Int,
    val refresh_token: String?,
    val scope: String?,
)
