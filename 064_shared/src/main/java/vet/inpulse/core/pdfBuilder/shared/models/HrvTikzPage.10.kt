package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

/**
 * Every value here is a preformatted String or Float with no defaults, so serialization requires
 * all fields present and any number formatting or localisation must already be applied by the
 * caller.
 */
@Serializable
data class HrvTikzPage(
    private val title: String
) : LatexPdfPage {

    @Serializable
    data class ParametersSection(
        private val title: String,
        private val temporalLabel: String,
        private val nonLinearLabel: String,
        private val sdnn: String,
        private val rmssd: String,
        private val mean: String,
        private val apEn: String,
        private val cvi: String,
        private val csi: String,
        private val alpha1Dfa: String,
        private val alpha2Dfa: String,
        private val sdnnLabel: String,
        private val rmssdLabel: String,
        private val meanLabel: String,
        private val apEnLabel: String,
        private val cviLabel: String,
        private val csiLabel: String,
        private val alpha1DfaLabel: String,
        private val alpha2DfaLabel: String,
    )


    /**
     * Unlike the data classes, PieChart is a plain class, so instances compare by identity and
     * have no generated copy or toString.
     */
    @Serializable
    class PieChart(
        private val title: String,
        private val sympatheticPercentage: Float,
        private val sympatheticLabel: String
    )
}
