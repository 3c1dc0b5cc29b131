/*
 * Suspending shortcut that asks the service to refresh pending report requests.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

internal suspend fun IncloudTelemedicineService.sendReportRefresh() {
    this.refreshPendingReportsRequests()
}
