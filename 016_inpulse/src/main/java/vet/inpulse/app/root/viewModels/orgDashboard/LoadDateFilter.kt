/*
 * Suspending function object that reloads the view model's data for a chosen month-year filter,
 * always passing false as the second argument.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

internal class LoadDateFilter(
    private val model: OrganizationReportDetailViewModel
) : suspend (OrganizationReportDetailFilter.MonthYear) -> Unit {
    override suspend operator fun invoke(dateFilter: OrganizationReportDetailFilter.MonthYear) {
        model.loadData(dateFilter, false)
    }
}
