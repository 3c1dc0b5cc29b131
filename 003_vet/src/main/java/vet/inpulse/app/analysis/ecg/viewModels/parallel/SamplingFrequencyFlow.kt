/*
 * Maps waveform info to chart sampling frequencies. Each collect call collects the source again,
 * with the caller's collector wrapped in a SamplingFrequencyCollector.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

internal class SamplingFrequencyFlow(
    private val source: Flow<AnalysisWaveformsInfos>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(SamplingFrequencyCollector(collector))
    }
}
