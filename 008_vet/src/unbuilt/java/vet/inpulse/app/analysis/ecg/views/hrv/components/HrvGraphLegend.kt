/*
 * Lists the three heart-rate entries of an HRV graph legend, minimum, mean and maximum, and links
 * each one to its report parameter type and to a theme color.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.OtherEcgReportParameterType

enum class HrvGraphLegend(val legendForType: OtherEcgReportParameterType) {
    MIN(OtherEcgReportParameterType.HR_MINIMUM),
    MEAN(OtherEcgReportParameterType.HR_MEAN),
    MAX(OtherEcgReportParameterType.HR_MAXIMUM);

    val color: Color
        /**
         * The getter is composable, so color can only be read during composition; each entry takes
         * its own heart-rate color from the current ecgAnalysisColorsStyle.
         */
        @Composable
        get() {
            return when (this) {
                MIN -> ecgAnalysisColorsStyle.current.minimumHeartRate
                MEAN -> ecgAnalysisColorsStyle.current.meanHeartRate
                MAX -> ecgAnalysisColorsStyle.current.maximumHeartRate
            }
        }
}
