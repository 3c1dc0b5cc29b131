package vet.inpulse.core.client.apis

import kotlinx.serialization.Serializable

/**
 * The location the geolocation service reports for the caller's IP address; countryCode is the
 * two-letter ISO code, for example "BR".
 */
@Serializable
data class GeoLocationData(
    val status: String? = null,
    val country: String? = null,
    val countryCode: String,
    val region: String? = null,
    val regionName: String? = null,
    val city: String? = null,
    val timezone: String? = null,
    val query: String? = null,
)
