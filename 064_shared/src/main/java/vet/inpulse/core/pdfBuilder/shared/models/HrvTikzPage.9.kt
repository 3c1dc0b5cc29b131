package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Serializable page model implementing LatexPdfPage; it only carries the title and nested
 * chart/section data, so every field here must stay serializable for the page to encode.
 */
@Serializable
public class HrvTikzPage(
    val title: String,
) :
    LatexPdfPage {
    // Scatter plot of successive intervals; positions and sizes are optional.
    @Serializable
    public data class LorenzChart(
        val title: String,
        val axisInit: Int,
        val axisEnd: Int,
        val axisMajorGridIncrement: Float,
        val xLabel: String,
        val yLabel: String,
        val signalsCommand: String,
        val xPositionCM: Float? = null,
        val yPositionCM: Float? = null,
        val size: Float? = null,
        val xPositionMM: Float? = null,
        val yPositionMM: Float? = null,
        val sizeMM: Float? = null,
        val majorGridColor: String = "gray",
        val pointColor: String = "black",
    )

    /**
     * Every metric value arrives as preformatted String, not a number, so rounding and units are
     * fixed by whoever builds this section; each value pairs with its matching label field.
     */
    @Serializable
    public data class ParametersSection(
        val title: String,
        val temporalLabel: String,
        val nonLinearLabel: String,
        val sdnn: String,
        val rmssd: String,
        val mean: String,
        val apEn: String,
        val cvi: String,
        val csi: String,
        val alpha1Dfa: String,
        val alpha2Dfa: String,
        val sdnnLabel: String,
        val rmssdLabel: String,
        val meanLabel: String,
        val apEnLabel: String,
        val cviLabel: String,
        val csiLabel: String,
        val alpha1DfaLabel: String,
        val alpha2DfaLabel: String,
    )
}
