/*
 * Runs each emitted query and forwards its rows, converted to veterinarian models, to the wrapped
 * collector.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Veterinarian

internal class ObserveVeterinariansCollector<T>(private val downstream: FlowCollector<List<Veterinarian>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a Query throws ClassCastException here.
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as Query<VeterinarianEntity>).executeAsList().map { it.toModel() })
    }

}
