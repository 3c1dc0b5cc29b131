/*
 * Extension that only delegates to refreshPendingReportsRequests on the service.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

suspend fun IncloudTelemedicineService.cancelReportRefreshAction() {
    refreshPendingReportsRequests()
}
