package vet.inpulse.core.models.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

/**
 * One drug given during an anesthetic record: a bolus at timestamp, or, when continuous, an
 * infusion of amount per timeUnit from timestamp until finalTime (null while it still runs).
 */
@Serializable
data class DrugInfusionElement(
    override val timestamp: Long,
    @Serializable(UuidAsStringSerializer::class)
    val id: Uuid?,
    val continuous: Boolean,
    val amount: Float,
    val drugId: Int,
    val finalTime: Long?,
    val timeUnit: InfusionTimeUnit,
    val dosageUnit: DrugDosageUnit,
) : RecordDataElement() {
    /**
     * The dosage unit as shown to the user, e.g. "mg/kg"; a continuous rate adds "/h" to the
     * amount, not to this unit.
     */
    val readableUnit: String
        get() = dosageUnit.readableUnit

    /**
     * Shares RecordDataType.DRUG_INFUSION with DrugInfusionDTO, so both forms of an infusion are
     * filed under one type.
     */
    override fun type(): RecordDataType = RecordDataType.DRUG_INFUSION
}
