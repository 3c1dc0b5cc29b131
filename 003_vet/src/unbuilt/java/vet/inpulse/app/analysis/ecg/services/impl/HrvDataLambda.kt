/*
 * Computes HRV points for each waveform from its index list, pairing the i-th index list with the
 * i-th sampling frequency converted to Float.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.analysis.ecg.utils.calculateHrv
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.core.models.model.HrvPoint

private class HrvDataLambda : suspend (
    List<List<Int>>,
    AnalysisWaveformsInfos
) -> List<List<HrvPoint>> {
    override suspend fun invoke(
        indexes: List<List<Int>>,
        waveformsInfos: AnalysisWaveformsInfos
    ): List<List<HrvPoint>> {
        val samplingFrequencies = waveformsInfos.samplingFrequencies
        // If either input is empty the result is empty; otherwise samplingFrequencies needs at
        // least as many entries as indexes, or the lookup throws.
        return if (indexes.isEmpty() || samplingFrequencies.isEmpty()) emptyList() else {
            indexes.mapIndexed { waveformIndex, waveformIndexes ->
                calculateHrv(waveformIndexes, samplingFrequencies[waveformIndex].toFloat())
            }
        }
    }
}
