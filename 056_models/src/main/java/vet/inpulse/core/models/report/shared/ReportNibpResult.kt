/*
 * A sealed, serializable result type whose subclasses are told apart by their serial name when
 * encoded.
 */
package vet.inpulse.core.models.report.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.BloodPressures

@Serializable
sealed interface ReportNibpResult {

    @Serializable
    @SerialName("V1")
    data class V1(
        val measurementTime: Long,
        val bloodPressures: BloodPressures,
    ) : ReportNibpResult
}
