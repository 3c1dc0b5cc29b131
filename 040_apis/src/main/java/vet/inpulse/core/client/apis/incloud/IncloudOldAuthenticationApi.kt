/*
 * Exchanges an email and password for an access token wrapped in Result.
 */
package vet.inpulse.core.client.apis.incloud

internal interface IncloudOldAuthenticationApi {
    suspend fun getAccessToken(email: String, password: String): Result<String>
}
