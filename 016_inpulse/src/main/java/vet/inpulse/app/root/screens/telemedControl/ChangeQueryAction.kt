/*
 * Adapts the view model's changeQuery into a (String) -> Unit callback that forwards each new
 * query unchanged.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailViewModel

private class ChangeQueryAction(
    private val viewModel: TelemedicineReportDetailViewModel,
) : (String) -> Unit {
    override fun invoke(newQuery: String) = viewModel.changeQuery(newQuery)
}
