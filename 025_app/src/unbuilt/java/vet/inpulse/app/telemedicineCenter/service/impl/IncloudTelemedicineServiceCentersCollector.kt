/*
 * Given a center list, it refreshes the centers and the finished remote reports through the
 * service.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal class IncloudTelemedicineServiceCentersCollector(
    private val scope: CoroutineScope,
    private val service: IncloudTelemedicineService,
) {
    suspend operator fun invoke(centers: List<IncloudTelemedicineCenterDTO>) {
        // This is launched in scope without being awaited, so the center refresh runs alongside
        // the finished-report refresh below.
        scope.launch { service.refreshCenters() }

        // Результат обновления не используется.
        service.refreshFinishedRemoteReportsKeepingScope()
    }
}
