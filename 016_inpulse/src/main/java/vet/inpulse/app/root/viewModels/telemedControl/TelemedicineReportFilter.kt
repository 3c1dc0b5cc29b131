/*
 * Holds the closed set of telemedicine report filters: by month and year, by category, or by text
 * query.
 */
package vet.inpulse.app.root.viewModels.telemedControl

sealed class TelemedicineReportFilter {

    data class MonthYear(val month: Int, val year: Int) : TelemedicineReportFilter()
    data class Type(val category: ReportCategory?) : TelemedicineReportFilter()
    data class Query(val query: String) : TelemedicineReportFilter()

}
