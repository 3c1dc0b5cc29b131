/*
 * Maps each AnalysisWaveformsInfos from the upstream flow to its chartSamplingFrequency, emitting
 * one Float per upstream value in the same order.
 */
package vet.inpulse.app.analysis.ecg.viewModels.miniholter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

class ChartSamplingFrequencyFlow(
    private val upstream: Flow<AnalysisWaveformsInfos>,
): Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { waveformsInfo ->
            collector.emit(waveformsInfo.chartSamplingFrequency)
        }
    }
}
