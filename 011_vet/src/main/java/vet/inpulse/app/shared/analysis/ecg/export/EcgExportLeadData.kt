/*
 * Serializable per-lead entry: a lead label, its float samples, and a list of rIndexes.
 */
package vet.inpulse.app.shared.analysis.ecg.export

import kotlinx.serialization.Serializable

@Serializable
data class EcgExportLeadData(
    val lead: String,
    val samples: List<Float>,
    val rIndexes: List<Int>
)
