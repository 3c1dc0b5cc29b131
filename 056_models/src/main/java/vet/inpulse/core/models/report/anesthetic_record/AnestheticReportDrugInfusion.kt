/*
 * Holds one anesthetic-report drug infusion as a versioned, serializable record.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AnestheticReportDrugInfusion {
    /**
     * Tagged "V1" when serialized; finalTime may be omitted and then is null.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val amount: String,
        val initialTime: Long,
        val finalTime: Long? = null
    ) : AnestheticReportDrugInfusion
}
