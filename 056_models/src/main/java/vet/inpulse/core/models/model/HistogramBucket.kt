/*
 * One serializable histogram bin holding a count for the BPM range from firstBPM to lastBPM.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class HistogramBucket(
    val firstBPM: Int,
    val lastBPM: Int,
    val count: Int
)
