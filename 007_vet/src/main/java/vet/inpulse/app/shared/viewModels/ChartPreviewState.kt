package vet.inpulse.app.shared.viewModels

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData

/**
 * State for the live chart preview. The preview is driven by a loop that periodically
 * re-builds [AnestheticReportChartData].
 */
sealed interface ChartPreviewState {
    /**
     * The preview loop never sets Idle or Loading; it publishes only Success or Failed.
     */
    data object Idle : ChartPreviewState
    data object Loading : ChartPreviewState
    data class Success(val chartData: AnestheticReportChartData) : ChartPreviewState
    /**
     * Holds a display message built from the exception, not the exception itself.
     */
    data class Failed(val error: String) : ChartPreviewState
}
