/*
 * Turns a flow of veterinarian queries into a flow of veterinarian lists by wrapping each
 * downstream collector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.models.model.Veterinarian

internal class ObserveVeterinariansFlow(private val upstream: Flow<Query<VeterinarianEntity>>) : Flow<List<Veterinarian>> {
    override suspend fun collect(collector: FlowCollector<List<Veterinarian>>) {
        // Each collection creates its own collector, and each emitted query is executed once.
        upstream.collect(ObserveVeterinariansCollector(collector))
    }

}
