/*
 * Holds one serializable non-invasive blood pressure result as a record data element, with its
 * pressure values, two index sets, left and right trim indexes, a deleted flag and optional pulse,
 * cuff size, request and version.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.shared.models.NibpProcedureRequest
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * The nullable id goes through UuidAsStringSerializer, so it is written as a string rather than in
 * the default Uuid form.
 */
@Serializable
data class NibpResultElement @OptIn(ExperimentalUuidApi::class) constructor(
    @Serializable(with = UuidAsStringSerializer::class)
    val id: Uuid?,
    override val timestamp: Long,
    val bloodPressureValues: BloodPressures,
    val leftTrimIndex: Int,
    val calculatedBloodPressureIndexes: BloodPressureIndexes,
    val bloodPressureIndexes: BloodPressureIndexes,
    val rightTrimIndex: Int,
    val deleted: Boolean,
    val pulsePerMinute: PulsePerMinute?,
    val cuffSize: NibpCuffSize?,
    val request: NibpProcedureRequest?,
    val version: String?,
) : RecordDataElement() {
    /**
     * Always returns NIBP_RESULT, whatever the field values are.
     */
    override fun type(): RecordDataType = RecordDataType.NIBP_RESULT
}
