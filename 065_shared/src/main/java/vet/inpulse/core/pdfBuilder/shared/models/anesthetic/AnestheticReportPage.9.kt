package vet.inpulse.core.pdfBuilder.shared.models.anesthetic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AnestheticReportPage {

    @Serializable
    sealed interface ChartData {

        /**
         * Subclasses encode with their SerialName as the type discriminator, so "V1" data still
         * decodes after the class is renamed or another version is added. In V1 only
         * xAxisTimeLabel is required. Other labels may be absent from the input and then decode as
         * null.
         */
        @Serializable
        sealed interface Labels {

            // Axis, section and legend label strings for the anesthetic chart.
            @Serializable
            @SerialName("V1")
            class V1(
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
                val customEventLegendLabel: String? = null
            ) : Labels
        }
    }
}
