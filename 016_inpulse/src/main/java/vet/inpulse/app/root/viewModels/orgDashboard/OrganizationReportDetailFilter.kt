/*
 * Filters report details either by a month and year or by a text query.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

sealed class OrganizationReportDetailFilter {
    data class MonthYear(val month: Int, val year: Int) : OrganizationReportDetailFilter()

    data class Query(val query: String) : OrganizationReportDetailFilter()
}
