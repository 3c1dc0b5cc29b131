/*
 * Runs each NIBP result query it receives and emits the rows, mapped by toModel, as one list to a
 * downstream collector typed Any?.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.application.converters.toModel

class NibpResultsQueryCollector<T>(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as Query<NibpResultEntity>).executeAsList().map { it.toModel() }
        )
    }
}
