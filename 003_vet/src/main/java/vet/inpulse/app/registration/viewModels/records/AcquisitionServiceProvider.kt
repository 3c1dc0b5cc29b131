package vet.inpulse.app.registration.viewModels.records

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.acquisition.services.AcquisitionService

/**
 * Resolves the acquisition service from the component's own scope, or from the root scope when it has none.
 */
internal class AcquisitionServiceProvider(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?):
	Function0<AcquisitionService>
{
	override operator fun invoke(): AcquisitionService {
		// Qualifier and parameters are passed through unchanged to whichever scope is chosen.
		return if (component is KoinScopeComponent) {
			component.scope.get(qualifier = qualifier, parameters = parameters)
		}
		else {
			// Resolution fails in the root scope if the service is declared only in a child scope.
			component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
		}
	}
}
