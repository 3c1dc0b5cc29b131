/*
 * Suspend callback that, per emission, triggers the SAQRS and SAP updates and writes the lead
 * manager's current markers into the shared per-lead markers map.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.core.models.model.EcgLead

/** Replaces the markers of [lead] with the lead manager's current markers. */
internal class MarkersLatestAction(
    private val impl : EcgMorphologyAnalysisManagerImpl,
    private val lead: EcgLead,
    private val manager : EcgMorphologyAnalysisLeadManagerImpl
) : suspend (EcgMorphologyMarkersIndexes) -> Unit {
    override suspend fun invoke(newMarkers: EcgMorphologyMarkersIndexes) {
        // update may rerun this lambda if another writer changes the map first, so both recompute
        // calls can repeat for one emission.
        impl.markers.update { oldMarkers ->
            impl.updateSAQRS()
            impl.updateSAP()
            // Stores manager.markers.value, not newMarkers; other leads' entries stay unchanged,
            // and this lead's entry is replaced or added.
            oldMarkers.filterKeys { it != lead } + (lead to manager.markers.value)
        }
    }
}
