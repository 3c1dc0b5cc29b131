/*
 * Adapts a flow of waveform infos into a flow of their chart sampling frequencies, emitting one
 * value per upstream item without filtering or deduplication.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

class ChartSamplingFrequencyFlow(
    private val source: Flow<AnalysisWaveformsInfos>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Each collector starts its own collection of the source.
        source.collect { waveformsInfos ->
            collector.emit(waveformsInfos.chartSamplingFrequency)
        }
    }
}
