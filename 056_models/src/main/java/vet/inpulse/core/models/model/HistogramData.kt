package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable

@Serializable
data class HistogramData(
    val absoluteData: List<HistogramBucket>,
    val totalElements: Int
) {
    /**
     * Computed once on first access. Each count is the bucket's share of totalElements as a whole
     * percentage, since a bucket count is an Int; a zero totalElements gives zero counts instead of
     * dividing by zero.
     */
    val relativeData by lazy {
        absoluteData.map {
            HistogramBucket(
                firstBPM = it.firstBPM,
                lastBPM = it.lastBPM,
                count = if (totalElements > 0) (it.count.toDouble() * 100 / totalElements).toInt() else 0
            )
        }
    }
}
