/*
 * Carries one monitor event row: a font icon, time already formatted as text, description, colour
 * string and font size, serialized as-is.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst

@Serializable
data class MonitorEventEntry(
    val icon: ChartMarkerTypst.FontIcon,
    val formattedTime: String,
    val description: String,
    val color: String,
    val fontSize: Int,
)
