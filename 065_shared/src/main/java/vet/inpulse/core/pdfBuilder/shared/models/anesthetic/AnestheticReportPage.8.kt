package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface ChartData {

        @Serializable
        sealed interface Labels {

            /**
             * The "V1" serial name is the discriminator stored in encoded data, so the class can
             * be renamed or moved without breaking saved payloads; changing this string makes them
             * unreadable. Only xAxisTimeLabel is required: every other label defaults to null, so
             * input lacking those keys still decodes.
             */
            @Serializable
            @SerialName("V1")
            data class V1(
                // Chart Axis Labels
                val xAxisTimeLabel: String,

                val temperature1Label: String? = null,
                val temperature2Label: String? = null,
                val etco2Label: String? = null,
                val respRateLabel: String? = null,

                // Generic Template Sections
                val monitorEventsSectionLabel: String? = null,
                val legendSectionLabel: String? = null,

                // Graph Legend Items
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
    }
}
