/*
 * Presents an upstream flow of filter sets as a flow of query strings, collecting the upstream
 * afresh for each collector.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class QueryFlow<F : Flow<Set<*>>>(
    private val upstream: F,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(QueryFilterCollector(collector))
    }
}
