package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

/**
 * Switches the current chart to review the measurement with the given UUID.
 */
internal class ChangeCurrentChartToReviewAction(
    private val viewModel: NibpAcquisitionViewModel,
) : (Uuid) -> Unit {

    /**
     * The UUID is passed through unchecked; whether it matches a stored measurement is the view
     * model's concern.
     */
    override fun invoke(p1: Uuid) {
        viewModel.changeCurrentChartToReview(p1)
    }

}
