/*
 * Serializable report field that pairs a label with a value, both reusing the V1 label model.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ReportDisplayFieldTypst {
    /**
     * Serialized polymorphically through the sealed interface, with V1 as its type discriminator
     * value.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val label: ReportLabelTypst.V1,
        val value: ReportLabelTypst.V1,
    ): ReportDisplayFieldTypst
}
