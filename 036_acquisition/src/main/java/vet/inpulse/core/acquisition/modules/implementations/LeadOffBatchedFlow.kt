package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * A tumbling batcher of [EcgLeadOff] values.
 *
 * This transformer batches [EcgLeadOff] values into groups of a specified size and emits a new [EcgLeadOff] value
 * when the buffer is full. The [skip] parameter is subtracted from the buffer after emitting a new value. In certain
 * cases, this is equivalent to a sliding window implementation.
 *
 * @param size The number of [EcgLeadOff] values to buffer before emitting a new [EcgLeadOff] value.
 * @param skip The number of [EcgLeadOff] values to skip from the buffer after emitting a new [EcgLeadOff] value.
 * @param source The upstream lead off value flow.
 * @param leadOffThreshold The threshold for determining if a lead is off. This is used to count the number of off [Lead]s
 * in the buffer when emitting a new [EcgLeadOff] value.
 *
 * @throws IllegalArgumentException If [size] is less than 1.
 * @throws IllegalArgumentException If [skip] is less than 1 or greater than [size].
 */
class LeadOffBatchedFlow(
    private val skip: Int,
    private val size: Int,
    private val source: Flow<EcgLeadOff>,
    private val leadOffThreshold: Int
) {

    /**
     * Both checks run at construction, so a bad configuration fails before any data is collected.
     */
    init {
        require (size >= 1) {
            "Window size must be at least 1 when using tumbling windowing."
        }
        // Skip above size would remove values that never reached a batch; zero would never shrink
        // the buffer, so it would grow and emit on every value.
        require (skip in 1..size) {
            "Skipped number of ecg samples must be at least 1 and not greater than the batch size."
        }
    }

    /**
     * Batches the [EcgLeadOff] values into groups of a specified size.
     *
     * This function collects the lead off values from the source flow, buffering [size] EcgLeadOff values and emitting a new [EcgLeadOff] value
     * based on the number of off [Lead]s within each batch. After emitting a new [EcgLeadOff] value, the buffer is
     * either cleared or the oldest [skip] values are removed from it.
     *
     * @param flow The flow of [EcgLeadOff] values containing data about lead off status.
     */
    suspend fun collectBatches(flow: FlowCollector<EcgLeadOff>) {

        // Mutable buffer for storing EcgLeadOff values.
        val buffer = ArrayDeque<EcgLeadOff>(size + 1)

        // Defines an action to remove elements from the buffer.
        // If skip == size, the buffer is cleared completely.
        // Otherwise, the oldest 'skip' elements are removed.
        val removeElementsFun = if (skip == size) {
            // A full clear is the cheaper equivalent of removing all size elements when skip
            // equals size, giving non-overlapping windows.
            BufferClearAction(buffer)
        } else {
            // With skip below size, windows overlap by size minus skip values; for example, size
            // 10 and skip 4 emit after values 10, 14, 18 and so on.
            BufferSkipAction(skip, buffer)
        }

        // Collects EcgLeadOff values from the source flow and batches them.
        source.collect(
            BatchCollector(
                buffer = buffer,
                size = size,
                downstream = flow,
                removeElementsFun = removeElementsFun,
                leadOffThreshold = leadOffThreshold
            )
        )
    }
}
