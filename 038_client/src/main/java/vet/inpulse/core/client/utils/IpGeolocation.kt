/*
 * Adapts GeoLocationApi to GeolocationService: each call requests geolocation data once, keeps
 * only its countryCode, and passes a failure's exception through unchanged.
 */
package vet.inpulse.core.client.utils

import vet.inpulse.core.client.apis.GeoLocationApi

class IpGeolocation(
    private val api: GeoLocationApi
) : GeolocationService {

    override suspend fun getCountryCode(): Result<String> {
        val geolocationData = api.getGeolocationData()
        return geolocationData.fold(
            onSuccess = { geo -> Result.success(geo.countryCode) },
            onFailure = { Result.failure(it) }
        )
    }
}
