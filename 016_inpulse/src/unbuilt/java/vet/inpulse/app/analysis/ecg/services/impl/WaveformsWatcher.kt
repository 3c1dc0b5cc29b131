package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineDroppingAndCollect

/**
 * Reacts to changes in the filtered waveform data plus the current electrode-inversion
 * corrections plus the preferences' "use Cabrera" flag, then re-runs the full waveform
 * processing pipeline and pushes the result into [EcgAnalysisServiceImpl.processedData].
 *
 * Empty waveform data is ignored.
 */
internal class WaveformsWatcher(
    private val service: EcgAnalysisServiceImpl,
    private val waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos>,
) {
    /**
     * Suspends for as long as the combined flows keep emitting; only the sources' own completion
     * ends it.
     */
    suspend fun watch() {
        combineDroppingAndCollect(
            service.filteredData,
            service.electrodeInversionCorrections,
            service.preferencesViewModel.useCabreraSystem,
        ) { waveforms, corrections, useCabrera ->
            if (waveforms.isEmpty()) return@combineDroppingAndCollect

            // Sampling frequencies and sizes are read from the ref on every run, so a reassigned
            // element is picked up without restarting.
            val processed = service.processWaveforms(
                waveforms,
                corrections,
                useCabrera,
                waveformsInfo.element.samplingFrequencies,
                waveformsInfo.element.waveformsSizes,
            )
            // Replaces the previous result outright; skipped empty inputs leave the last processed
            // data in place.
            service.processedData.update { processed }
        }
    }
}
