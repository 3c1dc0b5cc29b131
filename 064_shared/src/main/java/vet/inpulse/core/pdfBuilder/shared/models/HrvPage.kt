/*
 * Defines the serializable data that describes one HRV page of a LaTeX PDF report, as a tree of
 * sealed interfaces whose versioned data classes are picked by kotlinx.serialization through their
 * @SerialName discriminators. Version 1 of the page keeps the waveform points in page-level lists
 * and uses chart classes that carry only labels and colours. Version 2 moves each chart's data
 * into that chart. Both page versions reuse Parameters.V1 and SympatheticChart.V1. Every ColorArgb
 * field goes through ColorArgbAsHexStringSerializer, so colours travel as hex strings rather than
 * as the raw type.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.core.models.model.LorenzPoint
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

// HRV report page. Its V1 variant holds the page title, footnote, charts, point data and
// waveform figures.
@Serializable
sealed interface HrvPage : LatexPdfPage {
    /**
     * The waveform data sits here as three separate lists: the nested points, their sizes and
     * their sampling frequencies. Nothing in this class ties their lengths together, so callers
     * must keep them consistent. The chart fields are the V1 chart variants, which carry no data
     * of their own.
     */
    @Serializable
    @SerialName("HrvPage.V1")
    data class V1(
        val title: String,
        val footnote: String,
        val parameters: Parameters.V1,
        val sympatheticChart: SympatheticChart.V1,
        val lorenzChart: LorenzChart.V1,
        val histogramChart: HistogramChart.V1,
        val hrvChart: HrvChart.V1,
        val data: List<List<HrvPoint>>,
        val waveformSizes: List<Int>,
        val waveformSamplingFrequencies: List<Float>
    ) : HrvPage
    // V2 variant of the page: title, footnote, parameters and its chart sections.
    @SerialName("HrvPage.V2")
    @Serializable
    data class V2(
        val title: String,
        val footnote: String,
        val parameters: Parameters.V1,
        val sympatheticChart: SympatheticChart.V1,
        val lorenzChart: LorenzChart.V2,
        val histogramChart: HistogramChart.V2,
        val hrvChart: HrvChart.V2
    ): HrvPage

    /**
     * Parametres HRV : libelle de section, valeurs temporelles et non-lineaires.
     */
    @Serializable
    sealed interface Parameters {
        /**
         * Both page versions use this class, so a change to its fields changes the serialized form
         * of V1 and V2 pages alike.
         */
        @Serializable
        @SerialName("Parameters.V1")
        data class V1(
            val parametersLabel: String,
            val temporal: Temporal.V1,
            val nonLinear: NonLinear.V1,
        ) : Parameters

        /**
         * New versions of the temporal block are added as further subclasses under this interface,
         * leaving existing discriminators readable.
         */
        @Serializable
        sealed interface Temporal {
            /**
             * Each metric defaults to null, so an input without that key still decodes. A page can
             * therefore show any subset of SDNN, mean and RMSSD.
             */
            @Serializable
            @SerialName("Parameters.Temporal.V1")
            data class V1(
                val temporalLabel: String,
                val sdnn: DisplayField? = null,
                val mean: DisplayField? = null,
                val rmssd: DisplayField? = null,
            ) : Temporal
        }

        /**
         * Versioned in the same way as Temporal, with its own discriminator prefix
         * "Parameters.NonLinear".
         */
        @Serializable
        sealed interface NonLinear {

            /**
             * All five non-linear metrics are optional in the same way as the temporal ones, with
             * a missing key decoding to null. Only the section label is required.
             */
            @Serializable
            @SerialName("Parameters.NonLinear.V1")
            data class V1(
                val nonLinearLabel: String,
                val apEn: DisplayField? = null,
                val cvi: DisplayField? = null,
                val csi: DisplayField? = null,
                val alpha1Dfa: DisplayField? = null,
                val alpha2Dfa: DisplayField? = null,
            ) : NonLinear
        }
    }

    /**
     * V1 and V2 below have the same fields, except that V2 adds its own list of waveforms.
     */
    @Serializable
    sealed interface HrvChart {
        /**
         * Min, mean and max heart rate are DisplayField values. The initial and end heart rates
         * are bare Floats.
         */
        @Serializable
        @SerialName("HrvChart.V1")
        data class V1(
            val hrvLabel: String,
            val heartRateLabel: String,
            val timeLabel: String,
            val minHeartRate: DisplayField,
            val meanHeartRate: DisplayField,
            val maxHeartRate: DisplayField,
            val initialHeartRate: Float,
            val endHeartRate: Float,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val meanHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val maxHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val lineColor: ColorArgb,
        ) : HrvChart

        // Holds the labels, heart-rate fields, colours and waveform data of an HRV chart.
        @Serializable
        @SerialName("HrvChart.V2")
        public data class V2(
            val hrvLabel: String,
            val heartRateLabel: String,
            val timeLabel: String,
            val minHeartRate: DisplayField,
            val meanHeartRate: DisplayField,
            val maxHeartRate: DisplayField,
            val initialHeartRate: Float,
            val endHeartRate: Float,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val meanHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val maxHeartRateColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val lineColor: ColorArgb,
            val data: List<HrvWaveform.V1>
        ) : HrvChart

        /**
         * Each waveform entry is a versioned subclass, so HrvChart.V2 can hold later waveform
         * formats without changing its own shape.
         */
        @Serializable
        sealed interface HrvWaveform {

            /**
             * Groups a run of points with its own sampling frequency, where page V1 keeps these in
             * parallel lists. No code in this file reads absoluteFirstIndex.
             */
            @Serializable
            @SerialName("HrvChart.HrvWaveform.V1")
            data class V1(
                val data: List<HrvPoint>,
                val samplingFrequency : Float,
                val absoluteFirstIndex : Int
            ) : HrvWaveform

        }
    }

    @Serializable
    sealed interface HistogramChart {

        // Histogram chart variant holding the labels, step and colours.
        @Serializable
        @SerialName("HistogramChart.V1")
        data class V1(
            val histogramLabel: String,
            val bpmLabel: String,
            val step: Float,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val barColor: ColorArgb,
        ) : HistogramChart
        /**
         * Compared with V1, step changes from Float to Int and the histogram data is included.
         * Passing the serializer without "with =" is the same annotation argument as in V1.
         */
        @Serializable
        @SerialName("HistogramChart.V2")
        data class V2(
            val histogramLabel: String,
            val bpmLabel: String,
            val step: Int,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val minorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val barColor: ColorArgb,
            val data: HistogramData,
        ) : HistogramChart
    }
    /**
     * Scatter chart of each RR interval against the next one, labelled by rrNLabel and
     * rrNPlus1Label.
     */
    @Serializable
    sealed interface LorenzChart {
        /**
         * Styling only: the points for this variant are not part of the chart.
         */
        @Serializable
        @SerialName("LorenzChart.V1")
        data class V1(
            val lorenzLabel: String,
            val rrNLabel: String,
            val rrNPlus1Label: String,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val majorGridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val pointColor: ColorArgb,
        ) : LorenzChart
        /**
         * Same labels and colours as V1, plus the list of LorenzPoint values to plot.
         */
        @Serializable
        @SerialName("LorenzChart.V2")
        data class V2(
            val lorenzLabel: String,
            val rrNLabel: String,
            val rrNPlus1Label: String,
            @Serializable(ColorArgbAsHexStringSerializer::class) val majorGridColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class) val pointColor: ColorArgb,
            val data: List<LorenzPoint>,
        ) : LorenzChart
    }

    /*
     * Chart comparing sympathetic and parasympathetic activity: its labels,
     * the sympathetic share and the colours of both parts.
     */
    @Serializable
    sealed interface SympatheticChart {
        /**
         * Only the sympathetic share is stored, as a Float with no range checked here. Each part
         * has separate fill and text colours.
         */
        @Serializable
        @SerialName("SympatheticChart.V1")
        data class V1(
            val sympatheticVsParasympatheticLabel: String,
            val sympatheticLabel: String,
            val parasympatheticLabel: String,
            val sympatheticPercentage: Float,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val sympatheticColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val sympatheticTextColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val parasympatheticColor: ColorArgb,
            @Serializable(ColorArgbAsHexStringSerializer::class)
            val parasympatheticTextColor: ColorArgb,
        ) : SympatheticChart
    }
}
