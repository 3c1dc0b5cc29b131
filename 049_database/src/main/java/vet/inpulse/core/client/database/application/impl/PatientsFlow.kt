/*
 * Exposes a flow of patient queries as a flow of PatientItem lists. Collecting it collects the
 * source and feeds each query through a PatientsCollector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.PatientEntityItem
import vet.inpulse.core.models.model.PatientItem

class PatientsFlow(
    private val source: Flow<Query<PatientEntityItem>>,
    private val impl: ApplicationDBConnectorImpl
) : Flow<List<PatientItem>> {

    override suspend fun collect(collector: FlowCollector<List<PatientItem>>) {
        // Nothing runs until collect is called, and each call collects the source again with its
        // own collector.
        source.collect(PatientsCollector(collector, impl))
    }
}
