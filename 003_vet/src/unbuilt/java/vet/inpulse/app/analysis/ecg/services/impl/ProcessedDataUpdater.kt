/*
 * Runs the owner's processWaveforms on the given leads, using the inversion corrections and the
 * Cabrera setting. Sampling frequencies and waveform sizes are taken from the current waveforms
 * info, and the result is published to the owner's processedData.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.core.models.model.EcgLead

internal class ProcessedDataUpdater(
    private val owner: EcgAnalysisServiceImpl,
    // Read on each call, as the owner may replace the waveforms info
    private val waveformsInfo: () -> AnalysisWaveformsInfos,
) {

    suspend operator fun invoke(
        waveforms: List<Map<EcgLead, FloatArray>>,
        inversionCorrections: List<ElectrodeInversionCorrectionType>,
        showCabreraLeads: Boolean,
    ) {
        // An empty waveform list returns early and leaves processedData at its previous value.
        if (waveforms.isEmpty()) return

        val processedData = owner.processWaveforms(
            waveforms = waveforms,
            inversionCorrections = inversionCorrections,
            showCabreraLeads = showCabreraLeads,
            waveformsFrequencies = waveformsInfo().samplingFrequencies,
            waveformsSizes = waveformsInfo().waveformsSizes
        )

        // The constant lambda overwrites processedData; it does not merge with earlier results.
        owner.processedData.update { processedData }
    }
}
