/*
 * Serializable line from start to end coordinate with a color, an optional label, and a stroke
 * that defaults to "solid".
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface GridLine {

    @Serializable
    @SerialName("V1")
    data class V1(
        val start: Coordinate,
        val end: Coordinate,
        val color: String,
        val label: ReportLabelTypst.V1?,
        val stroke: String = "solid",
    )

}
