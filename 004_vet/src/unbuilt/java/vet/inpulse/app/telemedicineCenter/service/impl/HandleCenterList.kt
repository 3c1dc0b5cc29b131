/*
 * Given the center list, starts remote report observation in a child coroutine and then refreshes
 * finished remote reports alongside it.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

private suspend fun CoroutineScope.handleCenterList(centers: List<IncloudTelemedicineCenterDTO>, service: IncloudTelemedicineService) {
    launch {
        runRemoteReportObservation(service)
    }
    service.refreshFinishedRemoteReports()
}
