/*
 * Each pass loads the full anesthetic record through the view model's repository, builds chart
 * data from it, publishes Success or Failed into chartPreviewState, then waits one period. The
 * loop has no exit of its own and ends only through coroutine cancellation.
 */
package vet.inpulse.app.shared.viewModels

import kotlin.time.Duration
import kotlin.uuid.Uuid

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Re-fetches and rebuilds the chart preview every [period], publishing into
 * `chartPreviewState`. Errors are logged and reflected in [ChartPreviewState.Failed].
 */
internal suspend fun CoroutineScope.runLiveChartPreviewLoop(
    period: Duration,
    viewModel: AnestheticReportChartViewModelImpl,
    recordId: Uuid,
) {
    while (true) {
        runCatching {
            // A missing record becomes an IllegalArgumentException here, so it is reported as
            // Failed like any load error.
            val full = requireNotNull(viewModel.repo.loadFullAnestheticRecord(recordId).getOrThrow()) {
                "Record $recordId not found on db (is it persisted?)"
            }
            viewModel.buildChartData(full).getOrThrow()
        }.onSuccess { data ->
            viewModel.chartPreviewState.update { ChartPreviewState.Success(data) }
        }.onFailure { ex ->
            if (ex is CancellationException) throw ex
            // runCatching also catches cancellation, hence the rethrow just above; only real
            // errors reach logging.
            viewModel.logger.e(ex) { "Error generating chart preview" }
            viewModel.chartPreviewState.update {
                ChartPreviewState.Failed("Error generating preview: ${ex.message}")
            }
        }
        // The wait follows success and failure alike, so a failing build retries every period.
        delay(period)
    }
}
