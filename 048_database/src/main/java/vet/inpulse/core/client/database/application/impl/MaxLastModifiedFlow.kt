/*
 * Wraps an untyped upstream flow so that each collection maps its emissions into nullable Instant
 * values through MaxLastModifiedMapCollector.
 */
package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Instant

class MaxLastModifiedFlow(
    private val upstream: Flow<Any>
) : Flow<Instant?> {
    override suspend fun collect(collector: FlowCollector<Instant?>) {
        upstream.collect(MaxLastModifiedMapCollector(collector))
    }
}
