/*
 * Forwards a query to the view model's applyFilter, dropping it while the list status is Loading.
 */
package vet.inpulse.app.root.viewModels.telemedControl

internal class QueryApplyLambda(
    private val viewModel: TelemedicineReportsViewModel,
) {
    suspend operator fun invoke(query: String) {
        if (viewModel._listStatus.value is TelemedicineReportListStatus.Loading) return

        viewModel.applyFilter(query)
    }
}
