/*
 * Passes on each received waveform info as its chart sampling frequency, one value for one value,
 * in arrival order.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

internal class SamplingFrequencyMapCollector(private val collector: FlowCollector<Float>) :
    FlowCollector<AnalysisWaveformsInfos> {
    override suspend fun emit(value: AnalysisWaveformsInfos) {
        collector.emit(value.chartSamplingFrequency)
    }
}
