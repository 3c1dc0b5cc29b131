/*
 * Returns a callback that opens the review chart for the measurement whose Uuid it receives.
 */
package vet.inpulse.app.acquisition.nibp.screens

import kotlin.uuid.Uuid
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

fun reviewChartOpener(viewModel: NibpAcquisitionViewModel): (id: Uuid) -> Unit {
    return viewModel::openReviewChart
}
