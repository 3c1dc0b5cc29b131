/*
 * Carries an access token with its type, lifetime, scope and account id.
 */
package vet.inpulse.core.client.apis

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class AuthToken(
    val access_token: String,
    val token_type: String,
    val expires_in: Long,
    val scope: String,
    val accountId: String,
)
