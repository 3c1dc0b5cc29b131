/*
 * Describes an HRV analysis window as an optional absolute index range plus start and end time
 * text.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import kotlin.ranges.IntRange

data class EcgHrvAnalysisInterval(
    val selectionAbsoluteIndexes: IntRange?,
    val startTime: String,
    val endTime: String,
) {

    companion object {
        fun empty(): EcgHrvAnalysisInterval {
            return EcgHrvAnalysisInterval(null, "", "")
        }
    }
}
