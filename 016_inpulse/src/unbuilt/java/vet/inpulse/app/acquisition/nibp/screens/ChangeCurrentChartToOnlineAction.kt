package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Switches the current chart to the online view.
 */
internal class ChangeCurrentChartToOnlineAction(
    private val viewModel: NibpAcquisitionViewModel,
) : () -> Unit {

    /**
     * Takes no measurement id, unlike the review action, because this view needs none.
     */
    override fun invoke() {
        viewModel.changeCurrentChartToOnline()
    }

}
