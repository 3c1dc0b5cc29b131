/*
 * Executes every query it receives and emits the rows, mapped to veterinarian models, to the
 * downstream collector; a query with no rows yields an empty list.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Veterinarian

internal class ObserveVeterinariansFromUserCollector<T>(private val downstream: FlowCollector<List<Veterinarian>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // executeAsList runs the query synchronously inside emit.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as Query<VeterinarianEntity>).executeAsList().map { it.toModel() })
    }
}
