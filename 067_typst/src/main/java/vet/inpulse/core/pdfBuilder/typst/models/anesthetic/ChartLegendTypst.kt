/*
 * Serializable chart legend data as a sealed, versioned type; V1 holds entries, a position, a
 * width, an anchor and an alignment.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate

@Serializable
sealed interface ChartLegendTypst {

    /**
     * Under sealed polymorphic encoding, kotlinx.serialization writes "V1" as this variant's type
     * discriminator.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val entries: List<LegendEntryTypst.V1>,
        val position: Coordinate,
        val width: Float,
        val anchor: String,
        val alignment: String,
    ) : ChartLegendTypst
}
