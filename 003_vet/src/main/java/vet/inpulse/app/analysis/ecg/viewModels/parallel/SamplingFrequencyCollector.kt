/*
 * Adapts a float collector to accept waveform info, forwarding each value's chart sampling
 * frequency in order inside the emitting coroutine.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

internal class SamplingFrequencyCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<AnalysisWaveformsInfos> {
    override suspend fun emit(value: AnalysisWaveformsInfos) {
        downstream.emit(value.chartSamplingFrequency)
    }
}
