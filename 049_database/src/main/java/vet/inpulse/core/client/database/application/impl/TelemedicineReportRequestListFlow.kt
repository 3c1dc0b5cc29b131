/*
 * Wraps a flow of telemedicine report request queries so that collectors receive converted lists
 * instead of raw queries.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.models.model.TelemedicineReportRequest

internal class TelemedicineReportRequestListFlow(
    private val upstream: Flow<Query<TelemedicineReportRequestEntity>>
) : Flow<List<TelemedicineReportRequest>> {
    override suspend fun collect(collector: FlowCollector<List<TelemedicineReportRequest>>) {
        // Each upstream emission is executed and mapped inside the collector, so a query runs once
        // per emission and only while collection lasts.
        upstream.collect(
            collector = TelemedicineReportRequestListCollector(
                collector
            )
        )
    }
}
