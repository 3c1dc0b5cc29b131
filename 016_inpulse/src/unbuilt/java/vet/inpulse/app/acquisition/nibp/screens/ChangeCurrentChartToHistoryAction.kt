package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Switches the current chart to the history view.
 */
internal class ChangeCurrentChartToHistoryAction(
    private val viewModel: NibpAcquisitionViewModel,
) : () -> Unit {

    /**
     * Takes no arguments; switching to history needs no measurement id here.
     */
    override fun invoke() {
        viewModel.changeCurrentChartToHistory()
    }

}
