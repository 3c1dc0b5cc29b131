/*
 * Describes, as kotlinx.serialization data, what a PDF builder needs to lay out one anesthetic
 * report page: header sections, evaluation and protocol fields, chart series with their labels and
 * colours, and post-operative notes. Each section is a sealed interface nested in
 * AnestheticReportPage, and its only implementation here is a data class tagged with the serial
 * name "V1". The top-level V1 holds each section by its concrete V1 or V2 class. So a class
 * discriminator is written only when a value is serialized through its sealed interface type,
 * never for these nested fields.
 */
package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.datetime.TimeZone
import kotlinx.datetime.serializers.TimeZoneSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportClinicInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportLaudistInfo
import vet.inpulse.core.pdfBuilder.shared.models.common.ReportPatientInfo
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

// Anesthetic report page; V1 is its only version.
@Serializable
sealed interface AnestheticReportPage {
  /**
   * Root payload. Every section and timeZone must be present when decoding. Only generatedAt may
   * be left out, and then it decodes as null. timeZone is written through TimeZoneSerializer as
   * the zone's ID string, not as an object.
   */
  @Serializable
  @SerialName("V1")
  data class V1(
    val anestheticReportLabel: String,
    val generatedAt: String? = null,
    val clinicInfo: ReportClinicInfo.V2,
    val examInfo: ExamInfo.V1,
    val patientInfo: ReportPatientInfo.V2,
    val preAnestheticEvaluation: PreAnestheticEvaluation.V1,
    val protocol: TransAnestheticProtocol.V1,
    val chartData: ChartData.V1,
    val postOperative: PostOperative.V1,
    val laudistInfo: ReportLaudistInfo.V2,
    @Serializable(with = TimeZoneSerializer::class) val timeZone: TimeZone,
  ) : AnestheticReportPage

    /**
     * Header block that identifies the exam. Every field except the label is a
     * PdfBuilderDisplayField that may be null and left out of the input.
     */
    @Serializable
    sealed interface ExamInfo {

        // Exam identification fields; only the label is required.
        @Serializable
        @SerialName("V1")
        data class V1(
            val identificationLabel: String,
            val examRefCode: PdfBuilderDisplayField? = null,
            val examDate: PdfBuilderDisplayField? = null,
            val procedure: PdfBuilderDisplayField? = null,
            val surgeon: PdfBuilderDisplayField? = null,
            val auxiliaries: PdfBuilderDisplayField? = null,
        ) : ExamInfo

    }

    /**
     * Empty companion object. It adds nothing to the serialized form and gives the type a
     * Companion that extension functions can be declared on.
     */
    companion object

    @Serializable
    sealed interface PreAnestheticEvaluation {

        companion object

        /**
         * rows is a grid: each inner list is one row of display fields, and the outer list may be
         * empty. The title and rows are required, while drugs and exams may be null.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val rows: List<List<PdfBuilderDisplayField>>,
            val drugs: PdfBuilderDisplayField? = null,
            val exams: PdfBuilderDisplayField? = null,
        ) : PreAnestheticEvaluation
    }

    /**
     * Trans-anesthetic protocol section. Only title is required. Anesthesia start and end,
     * ventilation and the three pre-op entries may each be null and left out of the input.
     */
    @Serializable
    sealed interface TransAnestheticProtocol {

        companion object
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val anesthesiaStart: PdfBuilderDisplayField? = null,
            val anesthesiaEnd: PdfBuilderDisplayField? = null,
            val ventilation: PdfBuilderDisplayField? = null,
            val preOpMpa: PdfBuilderDisplayField? = null,
            val preOpInduction: PdfBuilderDisplayField? = null,
            val preOpRegionalBlock: PdfBuilderDisplayField? = null
        ) : TransAnestheticProtocol
    }

    /**
     * Chart section, made of time series plus the labels and colours used to draw them.
     */
    @Serializable
    sealed interface ChartData {

        /**
         * firstDataTime and lastDataTime are Long bounds whose unit these fields do not state. hrv
         * is a list of series, where each inner list is a separate run of timed values. spo2,
         * etco2, respRate and the two temperature lists are single series. drugInfusions groups
         * infusions under a String key. The one temperatureUnit applies to both temperatures1 and
         * temperatures2.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val firstDataTime: Long,
            val lastDataTime: Long,
            val nibpResults: List<ReportNibpResult>,
            val hrv: List<List<TimedValue<Float>>>,
            val spo2: List<TimedValue<Float>>,
            val monitorEvents: List<AnestheticReportMonitorEvent>,
            val drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
            val temperatures1: List<TimedValue<Float>>,
            val temperatures2: List<TimedValue<Float>>,
            val etco2: List<TimedValue<Float>>,
            val respRate: List<TimedValue<Float>>,
            val temperatureUnit: TemperatureUnit,
            val labels: Labels.V1,
            val colors: Colors.V1,
        ) : ChartData

        @Serializable
        sealed interface Labels {
            /**
             * Only xAxisTimeLabel is required, and every other label may be null. NIBP has three
             * legend labels here (systolic, mean, diastolic), while Colors.V1 has a single nibp
             * colour.
             */
            @Serializable
            @SerialName("V1")
            data class V1(
                val xAxisTimeLabel: String,
                val temperature1Label: String? = null,
                val temperature2Label: String? = null,
                val etco2Label: String? = null,
                val respRateLabel: String? = null,
                val monitorEventsSectionLabel: String? = null,
                val legendSectionLabel: String? = null,
                val hrvLegendLabel: String? = null,
                val nibpSystolicLegendLabel: String? = null,
                val nibpMeanLegendLabel: String? = null,
                val nibpDiastolicLegendLabel: String? = null,
                val spo2LegendLabel: String? = null,
                val drugLegendLabel: String? = null,
                val bolusLegendLabel: String? = null,
                val continuousInfusionLegendLabel: String? = null,
                val surgeryStartLegendLabel: String? = null,
                val surgeryEndLegendLabel: String? = null,
                val deathLegendLabel: String? = null,
                val customEventLegendLabel: String? = null,
            ) : Labels
        }

        /**
         * Colour set for the chart. All eleven colours are required, and there is one temperature
         * colour for the two temperature series in ChartData.V1.
         */
        @Serializable
        sealed interface Colors {
            // Chart colours, serialized as hex strings.
            @Serializable
            @SerialName("V1")
            data class V1(

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val hrv: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val nibp: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val spo2: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val drug: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val continuousDrug: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val temperature: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val etco2: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val respRate: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val gridLine: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val eventLine: ColorArgb,

                @Serializable(with = ColorArgbAsHexStringSerializer::class)
                val eventLabel: ColorArgb,
            ) : Colors
        }
    }

    @Serializable
    sealed interface PostOperative {

        /**
         * Closing section, with a required title and an optional comments field that may be null
         * or omitted.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val title: String,
            val comments: PdfBuilderDisplayField? = null
        ) : PostOperative
    }
}
