/*
 * Runs each telemedicine report request query it receives and forwards the rows, converted to
 * models, to the wrapped collector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.TelemedicineReportRequest

internal class TelemedicineReportRequestListCollector(
    private val collector: FlowCollector<List<TelemedicineReportRequest>>
) : FlowCollector<Query<TelemedicineReportRequestEntity>> {
    /**
     * Inside with(collector), emit goes to the wrapped downstream collector, so the converted list
     * is not sent back into this collector.
     */
    override suspend fun emit(value: Query<TelemedicineReportRequestEntity>) = with(collector) {
        emit(value.executeAsList().map { it.toModel() })
    }
}
