package vet.inpulse.core.client.apis

/**
 * Looks up where the device is from its public IP address; failures come back inside Result.
 */
interface GeoLocationApi {
    /**
     * Each call suspends for the lookup. A failure is a failed Result, not a throw.
     */
    suspend fun getGeolocationData(): Result<GeoLocationData>
}
