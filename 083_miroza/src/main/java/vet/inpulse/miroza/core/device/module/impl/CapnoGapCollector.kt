package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector

/**
 * Meldet die Anzahl fehlender Samples zwischen zwei aufeinanderfolgenden Sequenznummern,
 * wobei ein Überlauf bei 127 berücksichtigt wird.
 */
private class CapnoGapCollector<T>(
    private val previousSample: AtomicRef<Byte?>,
    private val collector: FlowCollector<Int>
) : FlowCollector<Byte> {

    override suspend fun emit(value: Byte) {
        // Atomic swap stores the new number; the first sample only seeds it and reports nothing.
        val lastSample = previousSample.getAndSet(value)

        if (lastSample != null) {
            val distance = if (value >= lastSample) {
                value - lastSample  - 1
            } else {
                // Wrap past 127: last 125, new 2 gives 127-125+2-1 = 3.
                127 - lastSample + value - 1
            }

            // Consecutive numbers give 0, so only real gaps are emitted.
            if (distance > 0) {
                collector.emit(distance)
            }
        }
    }
}
