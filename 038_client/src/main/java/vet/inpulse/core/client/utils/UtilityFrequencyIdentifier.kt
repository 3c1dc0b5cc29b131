/*
 * Maps the country reported by a GeolocationService to its mains utility frequency. The code is
 * uppercased and matched against the isoCode of CountryUtilityFrequency entries. A code with no
 * match still succeeds, with UNKNOWN. A geolocation failure is logged as an error and returned as
 * a failure.
 */
package vet.inpulse.core.client.utils

import vet.inpulse.core.models.utils.CountryUtilityFrequency
import vet.inpulse.core.models.utils.UtilityFrequency
import vet.inpulse.shared.log.coreLogModule

class UtilityFrequencyIdentifier(
    private val geolocationService: GeolocationService
) {
    private val logger = coreLogModule.getLogger(this::class)

    suspend fun identifyUtilityFrequency(): Result<UtilityFrequency> {
        val result = geolocationService.getCountryCode()
            .fold(
                onSuccess = { isoCode ->
                    val countryFrequency = CountryUtilityFrequency.entries.find { it.isoCode == isoCode.uppercase() }
                    Result.success(countryFrequency?.frequency ?: UtilityFrequency.UNKNOWN).also {
                        // If no entry matched, every field in this message prints as null.
                        logger.d { "Detected country: ${countryFrequency?.countryName}, isoCode: ${countryFrequency?.isoCode}, frequency: ${countryFrequency?.frequency}." }
                    }
                },
                onFailure = { Result.failure(it) }
            )

        result.exceptionOrNull()?.let {
            logger.e(it) { "Could not identify electrical standard frequency." }
        }

        return result
    }
}
