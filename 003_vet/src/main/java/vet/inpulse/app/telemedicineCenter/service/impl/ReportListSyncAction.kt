package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Pending report requests are refreshed before finished remote reports, each awaited in turn; the
 * DTO list is not read here.
 */
suspend fun IncloudTelemedicineService.reportListSyncAction(
    collectorScope: CoroutineScope,
    incloudTelemedicineCenterDTOS: List<IncloudTelemedicineCenterDTO>,
) {
    refreshPendingReportsRequests()

    // Launches an empty job in the collecting scope; it does no work.
    collectorScope.launch {
    }

    refreshFinishedRemoteReports()
}
