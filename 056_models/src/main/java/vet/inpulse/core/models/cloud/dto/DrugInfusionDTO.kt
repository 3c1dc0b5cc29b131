package vet.inpulse.core.models.cloud.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.RecordDataType

/**
 * Cloud form of a drug infusion given during a record; the fields are those the client's
 * converters and the data sync API read and write.
 */
@Serializable
sealed interface DrugInfusionDTO : RecordDataDTO {

    /**
     * "V1" is the stored type name. serverSyncTime defaults to 0, so JSON without it still
     * decodes.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val amount: Float,
        val continuous: Boolean,
        val drugId: Int,
        val initialTime: Long,
        val finalTime: Long?,
        val timeUnit: Int?,
        val dosageUnit: String?,

        override val deleted: Boolean,
        override val recordId: String,
        override val id: String,
        override val lastModified: Long,
        override val serverSyncTime: Long = 0L,
    ) : DrugInfusionDTO

    /**
     * All versions report the same record data type.
     */
    override fun type() = RecordDataType.DRUG_INFUSION
}
