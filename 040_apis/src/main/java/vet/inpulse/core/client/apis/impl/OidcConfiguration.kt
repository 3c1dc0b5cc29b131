/*
 * Holds the endpoint URLs of an OpenID Connect discovery document; the snake_case property names
 * match its JSON keys, so kotlinx.serialization maps them without renaming.
 */
package vet.inpulse.core.client.apis.impl

import kotlinx.serialization.Serializable

@Serializable
data class OidcConfiguration(
    val authorization_endpoint: String,
    val token_endpoint: String,
    val introspection_endpoint: String,
    val userinfo_endpoint: String,
    val end_session_endpoint: String,
    val jwks_uri: String
)
