/*
 * Holds a serializable description of one LaTeX PDF page showing an XY TikZ chart: title, labels,
 * signal commands, size, orientation, position and colours.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable
import vet.inpulse.shared.models.PageOrientation

/**
 * The four colour fields default to six hex digits with no leading hash, so any override should
 * use the same form.
 */
@Serializable
data class XYTikzChart(
    val title: XYTikzChart.Label,
    val footNote: String,
    val labels: List<XYTikzChart.Label>,
    val signalsCommands: List<String>,
    val width: Float,
    val height: Float,
    val fileOrientation: PageOrientation,
    val xPositionCM: Float,
    val yPositionCM: Float,
    val majorGridColor: String = "B0B0B0",
    val minorGridColor: String = "D0D0D0",
    val signalColor: String = "DF293A",
    val waveformSeparatorColor: String = "002636"
) : LatexPdfPage {

    /**
     * Label positions are in centimetres but its maximum width is in millimetres.
     */
    @Serializable
    data class Label (
        val name: String,
        val xPositionCM: Float,
        val yPositionCM: Float,
        val rotation: Float,
        val anchor: String,
        val maxWidthMM: Float
    )

}
