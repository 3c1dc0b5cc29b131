/*
 * Abstracts looking up a country code, wrapped in a Result so callers can fold success and
 * failure.
 */
package vet.inpulse.core.client.utils

interface GeolocationService {

    suspend fun getCountryCode(): Result<String>
}
