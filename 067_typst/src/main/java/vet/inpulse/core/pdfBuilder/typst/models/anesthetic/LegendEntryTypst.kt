/*
 * Models one chart legend item, a marker paired with its label text, for serialization.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst

@Serializable
sealed interface LegendEntryTypst {
    /**
     * The serial name fixes this variant's polymorphic type tag to V1, independent of the class
     * name.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val marker: ChartMarkerTypst,
        val text: String,
    ) : LegendEntryTypst
}
