/*
 * Adapts the view model's openReviewChart into a Uuid-to-Unit callback, so each measurement can
 * open its review chart by passing its id.
 */
package vet.inpulse.app.registration.screens.records.nibp

import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class OpenReviewChartAction(
    private val viewModel: NibpRecordProfileViewModel
): (Uuid) -> Unit {
    /**
     * Passes the id through unchanged.
     */
    override fun invoke(input: Uuid) = viewModel.openReviewChart(input)
}
