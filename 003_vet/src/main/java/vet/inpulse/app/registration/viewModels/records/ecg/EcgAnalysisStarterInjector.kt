/*
 * Supplies an EcgAnalysisStarter from Koin on each call, preferring the component's scope over the
 * root scope.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter

class EcgAnalysisStarterInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> EcgAnalysisStarter {
    override fun invoke(): EcgAnalysisStarter {
        // A null qualifier selects the unnamed definition of the type, and null parameters pass no
        // injection parameters to its definition.
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
