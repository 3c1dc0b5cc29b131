package vet.inpulse.core.acquisition.modules.implementations

import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * Buffers incoming values and emits one lead-off count per full batch of size elements, counted
 * against leadOffThreshold.
 */
class LeadOffBatchCollector<T>(
    private val buffer: ArrayDeque<T>,
    private val size: Int,
    private val downstream: FlowCollector<EcgLeadOff>,
    private val removeElementsFun: () -> Unit,
    private val leadOffThreshold: Int
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        buffer.addLast(value)
        // Once a full batch is buffered, emit its lead-off count and drop the consumed elements.
        if (buffer.size >= size) {
            downstream.emit(
                EcgLeadOff.countLeadOffs(buffer, leadOffThreshold)
            )
            // Deciding how many elements to drop is left to the caller; if it removes none, every
            // later value re-emits a count over the growing buffer.
            removeElementsFun()
        }
    }
}
