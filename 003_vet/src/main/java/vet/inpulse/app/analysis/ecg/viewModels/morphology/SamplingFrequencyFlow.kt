/*
 * Turns a flow of waveform infos into a flow of chart sampling frequencies. Each collect call
 * collects the upstream again through SamplingFrequencyMapCollector.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

private class SamplingFrequencyFlow(
    private val flow: Flow<AnalysisWaveformsInfos>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        flow.collect(SamplingFrequencyMapCollector(collector))
    }
}
