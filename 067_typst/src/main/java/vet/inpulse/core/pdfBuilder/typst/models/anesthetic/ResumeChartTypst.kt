/*
 * Models a summary chart as kotlinx.serialization classes: each chart element has a sealed
 * interface with a V1 data class under it, tagged by the serial name "V1". The chart's V1 collects
 * grid lines, pressure markers, segments, points and event lines as lists, plus a label width for
 * the y axis.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.GridLine
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst

/**
 * Polymorphic encoding writes the serial name as the type discriminator, so each subclass of one
 * sealed interface needs a distinct name.
 */
@Serializable
sealed interface ResumeChartTypst {

    @Serializable
    @SerialName("V1")
    data class V1(
        val yLabelWidth: Float,
        val gridLines: List<GridLine.V1>,
        val nibpMarkers: List<NibpMarker.V1>,
        val hrvSegments: List<HrvSegment.V1>,
        val spo2Points: List<Spo2Point.V1>,
        val eventLines: List<EventLine.V1>
    ) : ResumeChartTypst

    @Serializable
    sealed interface NibpMarker {
        /**
         * One x position is shared by three y positions, and each is drawn with its own marker.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val x: Float,
            val sysY: Float,
            val meanY: Float,
            val diaY: Float,
            val lineColor: String,
            val sysMarker: ChartMarkerTypst,
            val meanMarker: ChartMarkerTypst,
            val diaMarker: ChartMarkerTypst,
        ) : NibpMarker
    }

    // V1 is not a subtype, so the sealed serializer has no registered subclasses.
    @Serializable
    sealed interface HrvSegment {
        @Serializable
        @SerialName("V1")
        data class V1(
            val points: List<Coordinate>,
            val marker: ChartMarkerTypst
        )
    }

    @Serializable
    sealed interface Spo2Point {
        /**
         * Carries a text label with its own color and font size beside the marker.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val x: Float,
            val y: Float,
            val marker: ChartMarkerTypst,
            val text: String,
            val textColor: String,
            val fontSize: Int
        ) : Spo2Point
    }

    @Serializable
    sealed interface EventLine {
        /**
         * Because icon has a default, decoding accepts input that lacks it.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val start: Coordinate,
            val end: Coordinate,
            val lineColor: String,
            val icon: ReportFontIconTypst.V1? = null
        ) : EventLine
    }

}
