package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Who is signed in, as stored between runs: a valid session with its tokens and the claims read
 * from the access token, or nobody.
 */
@Serializable
sealed interface Authentication {
    /**
     * "Valid" is the type name in the stored JSON. expirations keeps the token claims as raw JSON
     * values, and avatarUrl defaults to null when absent.
     */
    @Serializable
    @SerialName("Valid")
    data class Valid(
        val id: String,
        val username: String,
        val name: String,
        val organizations: List<OrganizationMetadata>,
        val telemedicineCenters: List<TelemedicineCenterMetadata>,
        val idToken: String,
        val accessToken: String,
        val refreshToken: String,
        val expirations: Map<String, JsonElement>,
        val avatarUrl: String? = null,
    ) : Authentication

    /**
     * Stored as its type name alone.
     */
    @Serializable
    @SerialName("Anonymous")
    data object Anonymous : Authentication
}
