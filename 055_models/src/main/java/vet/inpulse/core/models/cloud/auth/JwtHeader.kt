package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.Serializable

/**
 * The JOSE header of a JWT: signing algorithm, token type and the id of the signing key.
 */
@Serializable
data class JwtHeader(
    val alg: String,
    val typ: String? = null,
    val kid: String? = null,
)

/**
 * The JSON Web Key Set served at the provider's jwks_uri.
 */
@Serializable
data class JwkSet(
    val keys: List<Jwk>,
)

/**
 * One public key of a JwkSet; n and e are the base64url RSA modulus and exponent.
 */
@Serializable
data class Jwk(
    val kty: String,
    val kid: String? = null,
    val use: String? = null,
    val alg: String? = null,
    val n: String? = null,
    val e: String? = null,
)
