/*
 * Wraps the view model's openHistoryChart as a no-argument callback that a screen control can take
 * as its click handler.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class OpenHistoryChartAction(
    private val viewModel: NibpRecordProfileViewModel
): () -> Unit {
    /**
     * Takes no input, so it opens the chart for the record as a whole.
     */
    override fun invoke() = viewModel.openHistoryChart()
}
