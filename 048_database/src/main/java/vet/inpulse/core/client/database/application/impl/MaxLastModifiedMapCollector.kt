/*
 * Reads each upstream value as a single-row query and sends its maxLastModified column downstream
 * as an Instant.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.Query
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Instant
import vet.inpulse.core.client.database.ObserveMaxLastModified

class MaxLastModifiedMapCollector<T>(
    private val collector: FlowCollector<Instant?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val query = value as Query<ObserveMaxLastModified>
        // executeAsOne throws unless exactly one row comes back, and a null column stays null; for
        // example, 1500 becomes 1.5 seconds after the Unix epoch.
        val maxLastModified = query.executeAsOne().maxLastModified?.let {
            Instant.fromEpochMilliseconds(it)
        }
        collector.emit(maxLastModified)
    }
}
