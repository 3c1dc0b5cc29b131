/*
 * Wraps an integer beats-per-minute value so it can be serialized as a distinct type.
 */
package vet.inpulse.core.models.record_data

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PulsePerMinute(val bpm: Int) {
    /**
     * Prints only the number, for example "75".
     */
    override fun toString(): String = bpm.toString()
}
