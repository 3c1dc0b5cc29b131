/*
 * Describes anesthetic records as a serializable sealed family of record types, whose one version
 * carries the patient, staff, clinical and sync fields of a record. Each version reports the
 * anesthetic record type through the default recordType on the interface.
 */
package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordType

/**
 * Being sealed and serializable, the interface lets kotlinx.serialization encode and decode its
 * variants polymorphically by their serial names.
 */
@Serializable
sealed interface AnestheticRecordDTO : RecordDTO {
    /**
     * Any variant that does not override this reports ANESTHETIC_RECORD.
     */
    override fun recordType() = RecordType.ANESTHETIC_RECORD

    /**
     * The serial name is written as the type discriminator, so changing it changes which payloads
     * decode to V1. If serverSyncTime is missing from the input, it decodes as 0.
     */
    @Serializable
    @SerialName("AnestheticRecord.V1")
    data class V1(
        override val recordStart: Long,
        override val recordEnd: Long?,
        val anestheticInductionMedication: String?,
        val asaClassification: Int?,
        val auxiliary1Id: String?,
        val auxiliary2Id: String?,
        val cardiacFrequency: Int?,
        val crt: Float?,
        override val establishmentId: String?,
        val hoursInFasting: Int?,
        val hydrationLevel: Int?,
        val painScale: Int?,
        override val patientId: String?,
        val postAnestheticComments: String?,
        val postAnestheticMedication: String?,
        val preEvalDrugs: String?,
        val preEvalExams: String?,
        val preanestheticMedication: String?,
        val procedureDescription: String?,
        val regionalBlock: String?,
        val respiratoryFrequency: Int?,
        override val responsibleId: String?,
        val state: Int?,
        val surgeonId: String?,
        val temperature: Float?,
        val ventilation: Int?,
        override val refCode: String?,
        override val id: String,
        override val dataUrl: String?,
        override val dataUploadTimestamp: Long?,
        override val dataHash: String?,
        override val deleted: Boolean,
        override val lastModified: Long,
        override val recordExtraData: String?,
        val extraData: String?,
        override val metadata: String?,
        override val serverSyncTime: Long = 0
    ) : AnestheticRecordDTO {
        // Calls the interface default, so V1 also reports ANESTHETIC_RECORD.
        override fun recordType() = super.recordType()
    }
}
