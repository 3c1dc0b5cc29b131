package vet.inpulse.miroza.core.device.module.impl.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.miroza.core.util.AcquisitionSampleGap

/**
 * Accumulates lost sample counts from [AcquisitionSampleGap] emissions into
 * the module's ECG (x2) and PPG lost-sample counters.
 */
internal class LostSamplesCollector(
        private val module: EcgPpgModuleForInMonitorBasic,
) : FlowCollector<AcquisitionSampleGap> {
    override suspend fun emit(value: AcquisitionSampleGap) {
        // add nb of lost samples to the counters
        module.ppgLostSamples.value += value.numSamplesLost
        // The ECG counter grows twice as fast; a gap of 5 adds 5 to the PPG counter and 10 to the
        // ECG counter.
        module.ecgLostSamples.value += value.numSamplesLost * 2
    }
}
