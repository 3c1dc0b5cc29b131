/*
 * Adapts a reports view model into a callback that takes a set of report filters and hands each
 * new set to its filter change method.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel

private class ReportFilterChangeHandler(
    private val viewModel: TelemedicineReportsViewModel,
) : (Set<TelemedicineReportFilter>) -> Unit {

    /**
     * The set is passed on as received, so an empty set reaches the view model too.
     */
    override fun invoke(filters: Set<TelemedicineReportFilter>) {
        viewModel.changeFilter(filters)
    }
}
