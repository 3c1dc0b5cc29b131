package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Invoked with each center list; the list itself is unused, only the update triggers the
 * refreshes.
 */
internal class CenterListCollector(
    private val scope: CoroutineScope,
    private val service: IncloudTelemedicineService,
) : suspend (List<IncloudTelemedicineCenterDTO>) -> Unit {
    override suspend fun invoke(centers: List<IncloudTelemedicineCenterDTO>) {
        // pending report requests are refreshed in parallel
        scope.launch {
            service.refreshPendingReportsRequests()
        }
        // finished remote reports are refreshed on every center list update
        service.refreshFinishedRemoteReports(service.currentFavoriteScope.value)
    }
}
