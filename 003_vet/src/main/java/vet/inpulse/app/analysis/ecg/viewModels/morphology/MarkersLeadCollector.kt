package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import vet.inpulse.core.models.model.EcgLead

/** Collects the markers of a single lead manager into the combined markers. */
internal class MarkersLeadCollector(
    private val manager: EcgMorphologyAnalysisLeadManagerImpl,
    private val impl : EcgMorphologyAnalysisManagerImpl,
    private val lead: EcgLead
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest cancels an unfinished update when the lead emits again, so only the newest
        // markers are applied.
        manager.markers.collectLatest(MarkersLatestAction(impl, lead,manager))
    }
}
