/*
 * Maps each heart-rate legend entry to the report parameter type it labels and to a colour from
 * the ECG analysis theme.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.OtherEcgReportParameterType

internal enum class HrvGraphLegend(val legendForType: OtherEcgReportParameterType) {
    MIN(OtherEcgReportParameterType.HR_MINIMUM),
    MEAN(OtherEcgReportParameterType.HR_MEAN),
    MAX(OtherEcgReportParameterType.HR_MAXIMUM);

    val color: Color
        /**
         * The getter is composable because it reads ecgAnalysisColorsStyle.current, so the colour
         * follows the active theme but can only be read during composition.
         */
        @Composable
        @JvmName("getColor")
        get() = when (this) {
            MIN -> ecgAnalysisColorsStyle.current.minimumHeartRate
            MEAN -> ecgAnalysisColorsStyle.current.meanHeartRate
            MAX -> ecgAnalysisColorsStyle.current.maximumHeartRate
        }
}
