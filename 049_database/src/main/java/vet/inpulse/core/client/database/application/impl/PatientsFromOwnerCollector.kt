/*
 * Executes each SQLDelight query of patient rows from upstream and emits the rows downstream as
 * one PatientItem list, converted with the connector's r. The steps match PatientsCollector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.PatientEntityItem
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.PatientItem

class PatientsFromOwnerCollector(
    private val downstream: FlowCollector<List<PatientItem>>,
    private val impl: ApplicationDBConnectorImpl
) : FlowCollector<Query<PatientEntityItem>> {

    // Each emitted query is executed and its rows converted to models
    override suspend fun emit(value: Query<PatientEntityItem>) {
        // emit suspends until downstream has handled the list, so the next upstream query is not
        // run before then.
        downstream.emit(value.executeAsList().map { it.toModel(impl.r) })
    }
}
