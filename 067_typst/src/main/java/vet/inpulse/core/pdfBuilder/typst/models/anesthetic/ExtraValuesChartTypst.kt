package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

/**
 * The chart of extra values (temperatures, EtCO2, respiratory rate): one lane per signal, each
 * with its icon and the values printed at their times.
 */
@Serializable
sealed interface ExtraValuesChartTypst {

    /**
     * The outer border frames the whole chart. Each lane also carries its own border, icon and
     * labels.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val border: Border.V1,
        val lanes: List<ExtraValueLane.V1>,
    ) : ExtraValuesChartTypst

    @Serializable
    sealed interface ExtraValueLane {
        /**
         * annotations are the printed values, each a label placed at its time within this lane.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val icon: ReportFontIconTypst.V1,
            val border: Border.V1,
            val annotations: List<ReportLabelTypst.V1>,
        ) : ExtraValueLane
    }
}
