/*
 * Pairs the i-th beat index list with the i-th sampling frequency and delegates the HRV math to
 * calculateHrv.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.analysis.ecg.calculateHrv
import vet.inpulse.core.models.model.HrvPoint

// Computes HRV points per waveform from its beat indexes and sampling frequency
private class HrvDataCalculator {
    suspend operator fun invoke(
        indexes: List<List<Int>>,
        waveformsInfos: AnalysisWaveformsInfos,
    ): List<List<HrvPoint>> {
        val waveformsSamplingFrequencies = waveformsInfos.samplingFrequencies
        // Either input empty yields an empty result rather than a partial one.
        return if (indexes.isEmpty() || waveformsSamplingFrequencies.isEmpty()) {
            emptyList()
        } else {
            // Example: frequencies [500, 250] give calculateHrv(indexes[0], 500) and
            // calculateHrv(indexes[1], 250); more index lists than frequencies throws.
            indexes.mapIndexed { index, it ->
                calculateHrv(
                    it,
                    waveformsSamplingFrequencies[index],
                )
            }
        }
    }
}
