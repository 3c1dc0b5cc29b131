/*
 * Loads one record, turns it into chart data and publishes success or failure into
 * chartPreviewState, pausing between passes.
 */
package vet.inpulse.app.shared.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Rebuilds the chart preview from the stored record every `period` milliseconds, forever.
internal suspend fun AnestheticReportChartViewModelImpl.runLiveChartPreview(
    period: Long,
    recordId: Uuid,
) {

    while (true) {
        // A load error, a missing record and a chart-building error all end up as one failed
        // Result.
        val result = runCatching {
            val chartData = repo
                .loadFullAnestheticRecord(recordId)
                .getOrThrow()
                .let {
                    requireNotNull(it) {
                        "Record $recordId not found on db (is it persisted?)"
                    }
                }
                .buildChartData()
                .getOrThrow()
            chartData
        }
        result.onSuccess {
            chartPreviewState.update { s -> ChartPreviewState.Success(it) }
        }
            .onFailure {
                // Cancellation is rethrown rather than shown as a failed preview, so cancelling
                // the caller stops the loop.
                if (it is CancellationException) throw it
                logger.e(it) { "Error generating chart preview" }
                chartPreviewState.update { s -> ChartPreviewState.Failed("Error generating preview: ${it.message}") }
            }

        // The pause follows both outcomes, so a failing record is retried after the same period.
        delay(period)

    }

}
