/*
 * Turns a reports view model into a string callback that forwards each query to its query change
 * method unchanged.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

private class ReportQueryChangeHandler(
    private val viewModel: TelemedicineReportsViewModel,
) : (String) -> Unit {

    override fun invoke(query: String) {
        viewModel.changeQuery(query)
    }
}
