/*
 * Suspend callback that, per emitted parameters value, triggers the SAQRS and SAP updates and
 * stores that value for its lead in the shared parameters map.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
import vet.inpulse.core.models.model.EcgLead

/** Replaces the parameters of [lead] with the newly emitted ones. */
internal class ParametersLatestAction(
    private val impl : EcgMorphologyAnalysisManagerImpl,
    private val lead: EcgLead
) : suspend (EcgMorphologyParameters) -> Unit {
    override suspend fun invoke(newParameters: EcgMorphologyParameters) {
        // update may rerun this lambda on a concurrent write, so the two recompute calls can
        // repeat for one emission.
        impl.parameters.update { oldParameters ->
            impl.updateSAQRS()
            impl.updateSAP()
            // Other leads keep their entries; this lead's is replaced or added.
            oldParameters.filterKeys { it != lead } + (lead to newParameters)
        }
    }
}
