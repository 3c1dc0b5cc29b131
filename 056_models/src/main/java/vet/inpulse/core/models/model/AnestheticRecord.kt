/*
 * Holds one anesthetic procedure as an immutable serializable value: the patient's clinical
 * readings, staff identifiers and medication notes, plus the identity, sync and upload fields it
 * overrides from Record. Every Uuid property goes through UuidAsStringSerializer, so ids are
 * encoded and decoded as strings. No property has a default, so with default kotlinx.serialization
 * settings every key must be present when decoding, even for nullable ones.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

// region Subclases Específicas

@Serializable
data class AnestheticRecord(
    override val recordStart: Long,
    override val recordEnd: Long?,
    val anestheticInductionMedication: String?,
    val asaClassification: ASA,
    @Serializable(with = UuidAsStringSerializer::class)
    val auxiliary1Id: Uuid?,
    @Serializable(with = UuidAsStringSerializer::class)
    val auxiliary2Id: Uuid?,
    val cardiacFrequency: Int?,
    val crt: Float?,
    @Serializable(with = UuidAsStringSerializer::class)
    override val establishmentId: Uuid?,
    val hoursInFasting: Int?,
    val hydrationLevel: Hydration,
    val painScale: Pain,
    @Serializable(with = UuidAsStringSerializer::class)
    override val patientId: Uuid?,
    val postAnestheticComments: String?,
    val postAnestheticMedication: String?,
    val preEvalDrugs: String?,
    val preEvalExams: String?,
    val preanestheticMedication: String?,
    val procedureDescription: String?,
    val regionalBlock: String?,
    val respiratoryFrequency: Int?,
    @Serializable(with = UuidAsStringSerializer::class)
    override val responsibleId: Uuid?,
    val state: PatientState,
    @Serializable(with = UuidAsStringSerializer::class)
    val surgeonId: Uuid?,
    val temperature: Float?,
    val ventilation: Ventilation,

    override val refCode: String?,
    override val dataUrl: String?,
    override val dataUploadTimestamp: Long?,
    override val dataHash: String?,
    @Serializable(with = UuidAsStringSerializer::class)
    override val id: Uuid,
    override val deleted: Boolean,
    override val lastModified: Long,
    override val serverSyncTime: Long,
    override val syncError: String?,
    override val recordExtraData: String?,
    override val metadata: RecordMetadata?,
    val extraData: String?
) : Record() {

    // Returns a fixed constant that does not depend on any field, so code holding only a Record
    // can tell this subclass apart.
    override fun recordType(): RecordType = RecordType.ANESTHETIC_RECORD
}
// endregion
