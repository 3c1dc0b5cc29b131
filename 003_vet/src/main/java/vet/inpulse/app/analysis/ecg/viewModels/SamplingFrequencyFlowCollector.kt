package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos

class SamplingFrequencyFlowCollector<T>(private val downstream: FlowCollector<Float>) :
    FlowCollector<T> {

    /**
     * The unchecked cast throws ClassCastException if the upstream emits anything other than
     * AnalysisWaveformsInfos.
     */
    override suspend fun emit(value: T) {
        // source from AnalysisWaveformsInfos to aggregate samplingFrequency from its
        //  AnalysisWaveformsMetaData and return the smallest value
        (value as AnalysisWaveformsInfos).let {
            // Uses the lowest sampling frequency among all waveforms. For rates 250 and 500 the
            // emitted value is 250.
            it.analysisWaveformsMetadata.minOfOrNull { metaData -> metaData.samplingFrequency }
                ?: 500f // we take 500f as default sampling frequency, if no metaData is found
        }.let {
            downstream.emit(it)
        }
    }
}
