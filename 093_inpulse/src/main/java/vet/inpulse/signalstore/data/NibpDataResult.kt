/*
 * Serializable NIBP result pairing blood-pressure indexes with their values; algorithmVersion
 * defaults to null, so input that lacks it still decodes.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures

@Serializable
data class NibpDataResult(
    val indexes: BloodPressureIndexes,
    val values: BloodPressures,
    val algorithmVersion: String? = null
)
