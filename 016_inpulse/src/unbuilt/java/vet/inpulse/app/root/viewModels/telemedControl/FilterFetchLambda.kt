/*
 * Unpacks a month-year/type filter pair, where either part may be null, and passes both parts to
 * the view model's fetchDataFromApi.
 */
package vet.inpulse.app.root.viewModels.telemedControl

private class FilterFetchLambda(
    private val viewModel: TelemedicineReportsViewModel,
) {
    suspend operator fun invoke(
        pair: Pair<TelemedicineReportFilter.MonthYear?, TelemedicineReportFilter.Type?>,
    ) {
        val (month, type) = pair
        viewModel.fetchDataFromApi(month, type)
    }
}
