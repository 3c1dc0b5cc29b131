/*
 * Cold flow that narrows an upstream of report-request lists to the single request with the given
 * id. Matching and the analysis download are delegated to ReportRequestCollector.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class ReportRequestFlow(
    private val upstream: Flow<List<IncloudTelemedicineReportRequestDTO>>,
    private val id: Uuid,
    private val service: IncloudTelemedicineService
): Flow<IncloudTelemedicineReportRequestDTO?> {
    /**
     * Each collection wraps the caller's collector anew, so the download runs once per collector
     * and per upstream list.
     */
    override suspend fun collect(collector: FlowCollector<IncloudTelemedicineReportRequestDTO?>) {
        upstream.collect(ReportRequestCollector(collector, id, service))
    }
}
