/*
 * Executes each SQLDelight query of patient rows coming from upstream and emits its rows
 * downstream as one PatientItem list. The connector is held only so its r value can be passed to
 * each row's conversion.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.PatientEntityItem
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.PatientItem

class PatientsCollector(
    private val downstream: FlowCollector<List<PatientItem>>,
    private val impl: ApplicationDBConnectorImpl
) : FlowCollector<Query<PatientEntityItem>> {

    // Each emitted query is executed and its rows converted to models
    override suspend fun emit(value: Query<PatientEntityItem>) {
        // impl.r is read again on every emission, so each query is converted with the connector's
        // value at that moment.
        val patients = value.executeAsList().map { patientEntity ->
            patientEntity.toModel(impl.r)
        }
        downstream.emit(patients)
    }
}
