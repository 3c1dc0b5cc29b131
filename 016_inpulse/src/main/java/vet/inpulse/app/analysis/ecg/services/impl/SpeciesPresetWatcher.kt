package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.drop

/**
 * Re-detects R-indexes whenever the selected species parameters preset changes,
 * using the currently-selected HRV lead.
 */
internal class SpeciesPresetWatcher(
    private val service: EcgAnalysisServiceImpl,
) {
    /** Skips the current value so only later preset changes trigger re-detection. */
    suspend fun watch() {
        // drop(1) skips the value present when collection starts, so starting the watcher never
        // triggers a redundant detection.
        service.speciesParamsPreset.drop(1).collect {
            // The lead is read at change time, not captured, so a lead switched earlier is
            // honoured.
            service.detectRIndexes(service.hrvSelectedLead.value)
        }
    }
}
