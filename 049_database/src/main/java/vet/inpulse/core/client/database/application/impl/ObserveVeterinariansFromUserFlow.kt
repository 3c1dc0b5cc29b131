/*
 * Wraps a flow of veterinarian queries so that collectors receive model lists, with the conversion
 * done by ObserveVeterinariansFromUserCollector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.models.model.Veterinarian

internal class ObserveVeterinariansFromUserFlow(private val upstream: Flow<Query<VeterinarianEntity>>) : Flow<List<Veterinarian>> {
    override suspend fun collect(collector: FlowCollector<List<Veterinarian>>) {
        // The flow is cold: nothing runs until collect is called.
        upstream.collect(ObserveVeterinariansFromUserCollector(collector))
    }

}
