/*
 * Maps a flow of ECG report queries for a single record to EcgReportItem lists. The record id is
 * fixed when the flow is built and passed to a new collector on each collect.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.ListNonDeletedEcgReportsFromExam
import vet.inpulse.core.models.model.EcgReportItem
import kotlin.uuid.Uuid

class EcgReportsFromRecordFlow(
    private val upstream: Flow<Query<ListNonDeletedEcgReportsFromExam>>,
    private val recordId: Uuid
) : Flow<List<EcgReportItem>> {
    override suspend fun collect(collector: FlowCollector<List<EcgReportItem>>) {
        // Collectors share only the immutable recordId.
        upstream.collect(
            EcgReportsFromRecordCollector(collector, recordId)
        )
    }
}
