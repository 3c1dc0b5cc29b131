/*
 * Describes a chart as serializable data: one V1 record holds axis labels and ticks, an
 * oscillometry and an envelope series, and colored markers. Each sealed interface lets
 * kotlinx.serialization tag records with the discriminator "V1", which only needs to be unique
 * within its own hierarchy.
 */
package vet.inpulse.core.pdfBuilder.typst.models.nibp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

@Serializable
sealed interface NibpChartTypst {

    /**
     * Axis labels and measurementTimeLabel default to null and may be absent when decoding; the
     * tick and marker lists are required but may be empty.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val border: Border.V1,
        val xAxisLabel: ReportLabelTypst.V1? = null,
        val yAxisLabel: ReportLabelTypst.V1? = null,
        val xAxisTickLabels: List<ReportLabelTypst.V1>,
        val xAxisMinorTicks: List<Float>,
        val oscillometry: SeriesTypst.V1,
        val envelope: SeriesTypst.V1,
        val markers: List<ChartMarker.V1>,
        val measurementTimeLabel: ReportLabelTypst.V1? = null,
    ) : NibpChartTypst

    @Serializable
    sealed interface SeriesTypst {
        /**
         * color is a plain string stored without any check, and coordinates keep their list order.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val color: String,
            val coordinates: List<Coordinate>,
        ) : SeriesTypst
    }

    @Serializable
    sealed interface ChartMarker {
        /**
         * A marker joins its start and end coordinates; label is optional.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val start: Coordinate,
            val end: Coordinate,
            val color: String,
            val label: ReportLabelTypst.V1? = null,
        ) : ChartMarker
    }
}
