package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class HistogramData(
    val absoluteData: List<HistogramBucket>,
    val totalElements: Int
) {
    /**
     * Computed once on first access; a zero totalElements gives zero counts instead of dividing by
     * zero.
     */
    val relativeData by lazy {
        absoluteData.map {
            HistogramBucket(
                firstBPM = it.firstBPM,
                lastBPM = it.lastBPM,
                count = if (totalElements > 0) (it.count.toDouble() / totalElements).toInt() else 0
            )
        }
    }
}
