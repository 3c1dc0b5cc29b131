/*
 * Models one report page as a serializable tree: a top-level V1 holds text labels, optional
 * display fields, a results table of preformatted strings and a list of chart payloads. Each
 * sealed interface has a single subtype tagged "V1" by SerialName, so polymorphic encoding writes
 * that tag as the discriminator, and a later variant can sit beside it under another name. Colors
 * pass through ColorArgbAsHexStringSerializer rather than ColorArgb's own form.
 */
package vet.inpulse.core.pdfBuilder.shared.models.nibp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface NibpReportPage {

    /**
     * Defaulted fields may be absent in input and then decode to null or to an empty chart list.
     * With kotlinx's default settings they are also left out of the output when they hold those
     * defaults.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val nibpReportLabel: String,
        val nibpSubLabel: String,
        val generatedAt: String? = null,

        // Clinic info
        val clinicInfo: ReportClinicInfo.V2,

        // Exam info
        val examInfo: ExamInfo.V1,

        // Patient info
        val patientInfo: ReportPatientInfo.V2,

        // Results
        val resultsTable: ResultsTable.V1,

        // Measurement Charts
        val measurementCharts: List<MeasurementChart.V1> = emptyList(),

        // Comments
        val comments: PdfBuilderDisplayField? = null,

        // Conclusions
        val conclusions: PdfBuilderDisplayField? = null,

        // Laudist info
        val laudistInfo: ReportLaudistInfo.V1,
    ) : NibpReportPage

    @Serializable
    sealed interface ExamInfo {
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val refCode: PdfBuilderDisplayField? = null,
            val examDate: PdfBuilderDisplayField? = null,
            val drugsInCourse: PdfBuilderDisplayField? = null,
        ) : ExamInfo
    }

    @Serializable
    sealed interface ResultsTable {
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val measurementLabel: String,
            val systolicColumnLabel: String,
            val meanColumnLabel: String,
            val diastolicColumnLabel: String,
            val rows: List<Row>,
            val summary: Summary,
        ) : ResultsTable

        /**
         * Row is not a sealed subtype, so it encodes as a plain nested object with no "V1" tag.
         * Its pressures are already-formatted strings, so no units or rounding are applied here.
         */
        @Serializable
        data class Row(
            val time: String,
            val systolicMmHg: String,
            val meanMmHg: String,
            val diastolicMmHg: String,
        )

        /**
         * Summary follows the same rule as Row: a plain untagged object whose values arrive as
         * finished text.
         */
        @Serializable
        data class Summary(
            val label: String,
            val systolicFormatted: String,
            val meanFormatted: String,
            val diastolicFormatted: String,
        )
    }

    @Serializable
    sealed interface MeasurementChart {
        /**
         * The three Float series are separate lists, and nothing here checks that their lengths
         * match.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val xAxisLabel: String,
            val yAxisLabel: String,
            val time: String? = null,
            val deflation: List<Float>,
            val oscillometry: List<Float>,
            val envelope: List<Float>,
            val systolicMarker: Marker,
            val meanMarker: Marker,
            val diastolicMarker: Marker,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val oscillometryColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val envelopeColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val gridColor: ColorArgb,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val labelsColor: ColorArgb,
        ) : MeasurementChart

        /**
         * sampleIndex is a plain Int with no range check in this model, so any bound against the
         * series lists is left to the code that builds or draws the chart.
         */
        @Serializable
        data class Marker(
            val label: String,
            val sampleIndex: Int,
            @Serializable(with = ColorArgbAsHexStringSerializer::class)
            val color: ColorArgb,
        )
    }
}
