/*
 * Pairs the minimum, mean and maximum heart-rate report parameters with legend colors taken from
 * the current ECG analysis color style.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.OtherEcgReportParameterType

private enum class HrvGraphLegend(val legendForType: OtherEcgReportParameterType) {
    MIN(OtherEcgReportParameterType.HR_MINIMUM),
    MEAN(OtherEcgReportParameterType.HR_MEAN),
    MAX(OtherEcgReportParameterType.HR_MAXIMUM)
    ;

    /**
     * The getter is composable because it reads ecgAnalysisColorsStyle.current, so colors can only
     * be read during composition and follow the style in effect there.
     */
    val color: Color @Composable get() = when (this) {
        MIN -> ecgAnalysisColorsStyle.current.minimumHeartRate
        MEAN -> ecgAnalysisColorsStyle.current.meanHeartRate
        MAX -> ecgAnalysisColorsStyle.current.maximumHeartRate
    }
}
