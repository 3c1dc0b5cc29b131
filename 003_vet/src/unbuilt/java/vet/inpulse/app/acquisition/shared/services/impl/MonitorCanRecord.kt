/*
 * Keeps canRecord in step with the module's pad-activity and sampling-rate flows. Each combined
 * pair recomputes the flag, which is written by compare-and-set, and collection lasts until the
 * flows complete or the caller is cancelled.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.flow.combine
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule

private suspend fun RecordAcquisitionHandlerImpl.monitorCanRecord(module: EcgAcquisitionControllerModule<*>) {
    val nominal = module.nominalSamplingRate.nominal
    // Recording is allowed only while the sampling rate stays within 2.5% of nominal and pads are inactive
    val delta = nominal * 0.025
    // With nominal 500, delta is 12.5, so the range is 487.5..512.5, both ends included.
    val range = (nominal - delta)..(nominal + delta)
    module.isPadsActive
        .combine(module.samplingRate) { padsActive, samplingRate -> padsActive to samplingRate }
        .collect { (padsActive, currentSamplingRate) ->
            var prevValue: Boolean
            var nextValue: Boolean
            // Repeats until the compare-and-set succeeds, retrying if canRecord changed between
            // its read and the write.
            do {
                prevValue = canRecord.value
                nextValue = when (padsActive) {
                    true -> false
                    false -> currentSamplingRate in range
                }
                logger.v { "nominal: $nominal, padsActive: $padsActive, currentSamplingRate: $currentSamplingRate -> canRecord: $nextValue" }
            } while (!canRecord.compareAndSet(prevValue, nextValue))
        }
}
