/*
 * Applies a query filter through the view model unless its list is loading.
 */
package vet.inpulse.app.root.viewModels.telemedControl

class QueryFilterAction(
    private val viewModel: TelemedicineReportDetailViewModel
) {

    suspend operator fun invoke(query: String) {
        // Queries sent while the list is loading are dropped, not queued.
        if (viewModel._listStatus.value is ReportDetailListStatus.Loading) return

        viewModel.applyFilter(query)
    }

}
