package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * Shares the buffer with the removal action, so both must be built around the same deque instance.
 * The buffer is not thread safe and relies on sequential emits.
 */
internal class BatchCollector(
    private val buffer: ArrayDeque<EcgLeadOff>,
    private val size: Int,
    private val downstream: FlowCollector<EcgLeadOff>,
    private val removeElementsFun: () -> Unit,
    private val leadOffThreshold: Int
) : FlowCollector<EcgLeadOff> {

    /**
     * The buffer never holds more than size values between calls, because every time it reaches
     * size the removal action runs after the emit.
     */
    override suspend fun emit(value: EcgLeadOff) {
        // Add the current EcgLeadOff value to the buffer.
        buffer.addLast(value)
        // If the buffer has reached the specified size:
        if (buffer.size >= size) {
            // Count the occurrences of off leads in the buffer.
            val leadOffs = EcgLeadOff.countLeadOffs(buffer, leadOffThreshold)
            // Emit a new EcgLeadOff value based on the lead offs counted within a batch.
            downstream.emit(leadOffs)
            // Execute the provided action to remove elements
            // from the buffer (either clear it completely or skip some elements).
            removeElementsFun()
        }
    }

}
