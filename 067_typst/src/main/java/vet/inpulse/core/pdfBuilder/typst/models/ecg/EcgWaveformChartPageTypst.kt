/*
 * Describes one ECG waveform chart page as serializable data: a page holds a title, footnote,
 * labels, a grid, a logo file name and a list of sample traces. Each trace pairs a color and its
 * coordinates with separator segments. The nested sealed interfaces let kotlinx.serialization
 * encode each level polymorphically.
 */
package vet.inpulse.core.pdfBuilder.typst.models.ecg

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.Grid
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

@Serializable
internal sealed interface EcgWaveformChartPageTypst {
    @Serializable
    @SerialName("V1")
    public data class V1(
        public val title: ReportLabelTypst.V1,
        public val footnote: String,
        public val labels: List<ReportLabelTypst.V1>,
        public val samples: List<Samples.V1>,
        public val grid: Grid.V1,
        public val inpulseLogoFile: String,
    ) : EcgWaveformChartPageTypst

    @Serializable
    public sealed interface Samples {
        @Serializable
        @SerialName("V1")
        public data class V1(
            public val waveformSeparators: List<WaveformSeparator.V1>,
            public val color: String,
            public val coordinates: List<Coordinate>,
        ) : Samples

        @Serializable
        public sealed interface WaveformSeparator {
            @Serializable
            @SerialName("V1")
            public data class V1(
                public val start: Coordinate,
                public val end: Coordinate,
                public val color: String,
            ) : WaveformSeparator
        }
    }
}
