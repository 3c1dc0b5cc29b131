/*
 * Presents a flow of nullable report-request DTOs as a cold flow of cancel reasons, so each
 * collect starts a fresh pass over the source.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

class CancelReasonFlow(
    private val source: Flow<IncloudTelemedicineReportRequestDTO?>
) : Flow<TelemedicineReportRequestCancelReason> {
    /**
     * Suspends until the source completes, and nothing here catches errors from the source or the
     * downstream collector.
     */
    override suspend fun collect(
        collector: FlowCollector<TelemedicineReportRequestCancelReason>
    ) = source.collect(CancelReasonCollector(collector))
}
