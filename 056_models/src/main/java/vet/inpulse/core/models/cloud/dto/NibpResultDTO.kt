/*
 * Serializable, versioned data for a stored NIBP result record, with sealed variants that
 * kotlinx.serialization can encode and decode polymorphically.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordDataType

@Serializable
sealed interface NibpResultDTO: RecordDataDTO {
    /**
     * Each variant inherits this default, so all of them report NIBP_RESULT without the caller
     * checking which version it holds.
     */
    override fun type(): RecordDataType {
        return RecordDataType.NIBP_RESULT
    }
    @Serializable
    @SerialName("V1")
    data class V1(
        val timestamp: Long,
        val diastolicValue: Int,
        val meanValue: Int,
        val systolicValue: Int,
        val leftTrimIndex: Int,
        val calculatedDiastolicIndex: Int,
        val calculatedMeanIndex: Int,
        val calculatedSystolicIndex: Int,
        val diastolicIndex: Int,
        val meanIndex: Int,
        val systolicIndex: Int,
        val rightTrimIndex: Int,
        val pulsePerMinute: Int?,
        val cuffSize: String?,
        val request: String?,
        val algorithmVersion: String?,
        override val deleted: Boolean,
        override val recordId: String,
        override val id: String,
        override val lastModified: Long,
        override val serverSyncTime: Long = 0L
    ) : NibpResultDTO
}
