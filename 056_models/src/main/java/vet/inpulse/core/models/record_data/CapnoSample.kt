/*
 * Holds one timestamped reading of inspired CO2, etCO2 and respiratory rate, all as integers.
 */
package vet.inpulse.core.models.record_data

data class CapnoSample(
    val timestamp: Long,

    val inspiredCO2: Int,
    val etCO2: Int,

    val respRate: Int
)
