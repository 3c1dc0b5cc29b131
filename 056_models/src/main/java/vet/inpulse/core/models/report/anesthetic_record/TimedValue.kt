/*
 * Serializable pairing of a generic value with a Long time.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.Serializable

@Serializable
data class TimedValue<T>(
    val time: Long,
    val value: T
)
