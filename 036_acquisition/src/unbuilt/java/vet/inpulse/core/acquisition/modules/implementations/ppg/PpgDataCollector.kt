/*
 * Consumes processed PPG samples and feeds the module's streams: peak timestamps, raw and smoothed
 * SpO2, smoothed perfusion index and smoothed IR limits. The disconnect counter and last peak id
 * live in Ref boxes, so they persist across emits and are shared with whoever created them.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter

/**
 * a better name would be a signal change SINK that modifies the model
 */
internal class PpgDataCollector(
    private val module: PpgAcquisitionControllerModuleImpl,
    private val sensorDisconnectedCounter: Ref.IntRef,
    private val lastPeakId: Ref.ObjectRef<Int?>,
    private val spo2Filter: MovingAverageFilter,
    private val perfusionIndexFilter: MovingAverageFilter,
    private val irMaxFilter: MovingAverageFilter,
    private val irMinFilter: MovingAverageFilter,
    private val limitNoPeakTimeInSamples: Int,
) : FlowCollector<PpgAcquisitionControllerModuleImpl.ProcessedPpgData> {

    override suspend fun emit(processed: PpgAcquisitionControllerModuleImpl.ProcessedPpgData) {
        // With threshold 3, the first four not-ok samples only raise the counter to 4; the fifth
        // and each later one may reset the detector, but only while SpO2 is above zero.
        if (module.getNotOk(processed.status)) {
            if (sensorDisconnectedCounter.element > module.sensorDisconnectedThreshold) {
                if (module.spo2Stream.value > 0f) {
                    resetDetector(spo2Filter, module, perfusionIndexFilter, irMaxFilter, irMinFilter)
                }
            } else {
                sensorDisconnectedCounter.element += 1
            }
            return
        } else {
            // Any ok sample restarts the disconnect count.
            sensorDisconnectedCounter.element = 0
        }

        if (processed.peakFound) {
            lastPeakId.element = processed.sampleId
            module.rawPeakDetectionStream.emit(processed.timestamp)
        } else {
            // A sample without a peak never updates SpO2; it only checks the distance from
            // lastPeakId.
            if (noPeakDetectedForTooLong(
                    limitNoPeakTimeInSamples,
                    module,
                    processed.sampleId,
                    lastPeakId.element
                )
            ) {
                resetDetector(
                    spo2Filter,
                    module,
                    perfusionIndexFilter,
                    irMaxFilter,
                    irMinFilter
                )
            }
            return
        }
        // A peak without SpO2 values still records the peak but updates nothing else.
        val spo2Values = processed.spo2Values ?: return

        module.rawSpo2Stream.emit(Spo2Sample(processed.timestamp, spo2Values.spo2))

        val mean = spo2Filter.addAndGetMean(spo2Values.spo2)
        // Smoothed SpO2 is published only once the filter holds more than two values, though each
        // value is still added before that.
        if (spo2Filter.values.size > 2) {
            module.spo2Stream.update { mean }
        }

        val perfIndexMean = perfusionIndexFilter.addAndGetMean(spo2Values.perfusionIndex)
        if (perfusionIndexFilter.values.size > 2) {
            module.perfusionIndexStream.update { perfIndexMean }
        }

        val newMax = irMaxFilter.addAndGetMean(spo2Values.irPeak)
        val newMin = irMinFilter.addAndGetMean(spo2Values.irValley)

        module.logger.v { "updating ppg limits: $newMax..$newMin" }
        // Limits are published on every such sample as a (max, min) pair, with no warm-up check.
        module.ppgStreamLimits.update {
            Pair(newMax, newMin)
        }
    }

}
