package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.ListNonDeletedEcgReportsFromExam
import vet.inpulse.core.models.model.EcgReportItem
import kotlin.uuid.Uuid

/**
 * Maps report rows to items tagged with the record id passed in. T is unconstrained, so the
 * compiler accepts any upstream element type, and only emit imposes the query shape.
 */
class EcgReportsFromRecordCollector<T>(
    private val downstream: FlowCollector<List<EcgReportItem>>,
    private val recordId: Uuid
) : FlowCollector<T> {
    /**
     * The cast is unchecked; a value that is not a Query fails inside executeAsList, not here.
     * Every emission reruns the whole query.
     */
    override suspend fun emit(value: T) {
        // recordId always comes from the record id given at construction, never from the row. An
        // empty result emits an empty list rather than skipping.
        downstream.emit(
            (value as Query<ListNonDeletedEcgReportsFromExam>).executeAsList().map { raw ->
                EcgReportItem(
                    reportId = raw.id,
                    recordId = recordId,
                    reportDate = raw.reportDate,
                    cardiologistId = raw.cardiologistId,
                    cardiologistName = raw.cardiologistName,
                    conclusion = raw.conclusion,
                    comments = raw.comments,
                )
            }
        )
    }
}
