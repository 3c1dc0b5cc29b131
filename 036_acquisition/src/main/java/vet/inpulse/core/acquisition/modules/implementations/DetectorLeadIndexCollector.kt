/*
 * Writes each emitted integer into the shared atomic, so its readers see the latest lead index.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.flow.FlowCollector

internal class DetectorLeadIndexCollector(
    private val detectorLeadIndex: AtomicInt,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        detectorLeadIndex.value = value
    }
}
