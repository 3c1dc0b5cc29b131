/*
 * Pairs one SpO2 reading with its Long timestamp, compared by value.
 */
package vet.inpulse.core.models.record_data

data class Spo2Sample(
    val timestamp: Long,
    val value: Float,
)
