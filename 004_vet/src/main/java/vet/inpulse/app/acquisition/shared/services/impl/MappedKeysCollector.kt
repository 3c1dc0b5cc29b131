/*
 * Lets a collector of key sets receive maps, by forwarding only each map's keys downstream.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.FlowCollector

class MappedKeysCollector(
    private val downstream: FlowCollector<Set<*>>,
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        downstream.emit(value.keys)
    }
}
