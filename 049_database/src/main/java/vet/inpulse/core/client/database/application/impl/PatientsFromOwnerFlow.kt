/*
 * Wraps a flow of patient queries so collectors receive PatientItem lists instead. Each collect
 * subscribes to the source through a PatientsFromOwnerCollector bound to this connector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.PatientEntityItem
import vet.inpulse.core.models.model.PatientItem

class PatientsFromOwnerFlow(
    private val source: Flow<Query<PatientEntityItem>>,
    private val impl: ApplicationDBConnectorImpl
) : Flow<List<PatientItem>> {

    override suspend fun collect(collector: FlowCollector<List<PatientItem>>) {
        // Exceptions from the source or from conversion propagate out of this collect call.
        source.collect(PatientsFromOwnerCollector(collector, impl))
    }
}
