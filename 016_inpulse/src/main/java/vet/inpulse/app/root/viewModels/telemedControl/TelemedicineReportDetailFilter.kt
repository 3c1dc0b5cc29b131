/*
 * Sealed filter type whose only variant carries a free-text query string.
 */
package vet.inpulse.app.root.viewModels.telemedControl

sealed class TelemedicineReportDetailFilter {
    data class Query(val query: String): TelemedicineReportDetailFilter()
}
