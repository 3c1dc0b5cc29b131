/*
 * Feeds three service flows into one combined collection step handled by HrvCombineLambda, run as
 * a suspend call.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.jvm.internal.Ref
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.utils.combineAndCollect

// Recomputes HRV-related state whenever the manual-edit flag, HRV data or selection changes
private class HrvCombineCollector(
    private val service: EcgAnalysisServiceImpl,
    private val waveformsInfo: Ref.ObjectRef<AnalysisWaveformsInfos?>,
) {
    suspend operator fun invoke() {
        // The Ref box lets the lambda read the waveforms info current when each combination
        // arrives, not one fixed at construction.
        combineAndCollect(
            service._isHrvManuallyEdited,
            service.hrvData,
            service.hrvSelectionAbsoluteIndexes,
            HrvCombineLambda(waveformsInfo, service),
        )
    }
}
