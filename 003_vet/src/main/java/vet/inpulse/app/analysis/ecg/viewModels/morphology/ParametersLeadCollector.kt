package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import vet.inpulse.core.models.model.EcgLead

/** Collects the parameters of a single lead manager into the combined parameters. */
internal class ParametersLeadCollector(
    private val manager: EcgMorphologyAnalysisLeadManagerImpl,
    private val impl : EcgMorphologyAnalysisManagerImpl,
    private val lead: EcgLead
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest drops an in-progress update if newer parameters arrive.
        manager.parameters.collectLatest(ParametersLatestAction(impl, lead))
    }
}
