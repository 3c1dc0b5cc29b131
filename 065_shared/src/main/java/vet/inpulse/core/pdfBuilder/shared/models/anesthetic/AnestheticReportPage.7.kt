package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportNibpResult
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.core.models.report.anesthetic_record.TimedValue

/**
 * ChartData is nested inside this interface but does not implement it, so it is not one of its
 * subtypes.
 */
@Serializable
sealed interface AnestheticReportPage {

    // Chart data - vital signs, ventilation, drug administration over time
    @Serializable
    sealed interface ChartData {
        /**
         * Every property here lacks a default, so decoding fails if any key is absent. The "V1"
         * serial name is the class discriminator under ChartData, so renaming it stops stored or
         * sent payloads from decoding.
         */
        @Serializable
        @SerialName("V1")
        data class V1(
            val firstDataTime: Long,
            val lastDataTime: Long,
            val nibpResults: List<TimedValue<AnestheticReportNibpResult>>,
            val hrv: List<TimedValue<Float>>,
            val spo2: List<TimedValue<Float>>,
            val monitorEvents: List<AnestheticReportMonitorEvent>,
            // Infusions grouped by drug name
            val drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
            val temperatures1: List<TimedValue<Float>>,
            val temperatures2: List<TimedValue<Float>>,
            val etco2: List<TimedValue<Float>>,
            val respRate: List<TimedValue<Float>>,
            val temperatureUnit: TemperatureUnit,
            val labels: Labels.V1,
            val colors: Colors.V1,
        ) : ChartData

        /**
         * Serial names need only be unique within one sealed interface, which is why Labels,
         * Colors and ChartData can each use "V1". Another version added here needs a name not used
         * by its siblings.
         */
        @Serializable
        sealed interface Labels {
            /**
             * Only xAxisTimeLabel is required. The rest default to null, so payloads that omit
             * them still decode. labels is typed as Labels.V1 rather than Labels, so inside
             * ChartData.V1 it is encoded without a discriminator; the "V1" name applies only when
             * encoded through Labels.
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
         * Deprecated properties below stay declared so inputs that still carry them map to a known
         * key. By default, Json rejects unknown keys unless configured to ignore them.
         */
        @Serializable
        sealed interface Colors {
            /**
             * Every color defaults to null, so any subset may be sent. As with labels, colors is
             * typed as Colors.V1, so the "V1" discriminator is written only when encoded through
             * Colors.
             */
            @Serializable
            @SerialName("V1")
            data class V1(
                val hrv: AnestheticChartColor? = null,
                val hrvLabel: AnestheticChartColor? = null,

                val nibpSystolic: AnestheticChartColor? = null,
                val nibpSystolicLabel: AnestheticChartColor? = null,
                val nibpMean: AnestheticChartColor? = null,
                val nibpMeanLabel: AnestheticChartColor? = null,
                val nibpDiastolic: AnestheticChartColor? = null,
                val nibpDiastolicLabel: AnestheticChartColor? = null,

                val temperature1: AnestheticChartColor? = null,
                val temperature1Label: AnestheticChartColor? = null,
                val temperature2: AnestheticChartColor? = null,
                val temperature2Label: AnestheticChartColor? = null,

                val etco2: AnestheticChartColor? = null,
                val etco2Label: AnestheticChartColor? = null,

                val respRate: AnestheticChartColor? = null,
                val respRateLabel: AnestheticChartColor? = null,

                val spo2: AnestheticChartColor? = null,
                val spo2Label: AnestheticChartColor? = null,

                val monitorEventsSectionBackground: AnestheticChartColor? = null,
                val monitorEventsSectionLabel: AnestheticChartColor? = null,

                val legendSectionBackground: AnestheticChartColor? = null,
                val legendSectionLabel: AnestheticChartColor? = null,
                val hrvLegendColor: AnestheticChartColor? = null,
                val hrvLegendLabel: AnestheticChartColor? = null,
                val nibpSystolicLegendColor: AnestheticChartColor? = null,
                val nibpSystolicLegendLabel: AnestheticChartColor? = null,
                val nibpMeanLegendColor: AnestheticChartColor? = null,
                val nibpMeanLegendLabel: AnestheticChartColor? = null,
                val nibpDiastolicLegendColor: AnestheticChartColor? = null,
                val nibpDiastolicLegendLabel: AnestheticChartColor? = null,
                val spo2LegendColor: AnestheticChartColor? = null,
                val spo2LegendLabel: AnestheticChartColor? = null,
                val drugLegendColor: AnestheticChartColor? = null,
                val drugLegendLabel: AnestheticChartColor? = null,
                val bolusLegendColor: AnestheticChartColor? = null,
                val bolusLegendLabel: AnestheticChartColor? = null,
                val continuousInfusionLegendColor: AnestheticChartColor? = null,
                val continuousInfusionLegendLabel: AnestheticChartColor? = null,

                val surgeryStartCap: AnestheticChartColor? = null,
                val surgeryStartCapLabel: AnestheticChartColor? = null,
                val surgeryEndCap: AnestheticChartColor? = null,
                val surgeryEndCapLabel: AnestheticChartColor? = null,
                val deathCap: AnestheticChartColor? = null,
                val deathCapLabel: AnestheticChartColor? = null,

                val grid: AnestheticChartColor? = null,
                val gridLabel: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val xAxisLabel: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val xAxis: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val xAxisTick: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val yAxisLabel: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val yAxisTick: AnestheticChartColor? = null,

                @Deprecated("Remove support")
                val continuousInfusionFill: AnestheticChartColor? = null,

                @Deprecated("Unused - use drugLabels")
                val drugFill: AnestheticChartColor? = null,

                @Deprecated("Use bolusLegendLabel")
                val drugLabels: AnestheticChartColor? = null,
            ) : Colors
        }
    }
}
