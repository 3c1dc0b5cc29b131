/*
 * Sealed states for a telemedicine report list, so a when over them can cover every case without
 * an else branch.
 */
package vet.inpulse.app.root.viewModels.telemedControl

sealed interface TelemedicineReportListStatus {
    data object Loading : TelemedicineReportListStatus
    data object Empty : TelemedicineReportListStatus
    data object NoInternet : TelemedicineReportListStatus
    /**
     * The message defaults to null, so an error can be reported without any text.
     */
    data class Error(
        val message: String? = null
    ) : TelemedicineReportListStatus
    data class Success(val itemList: List<TelemedicineReport>) : TelemedicineReportListStatus
}
