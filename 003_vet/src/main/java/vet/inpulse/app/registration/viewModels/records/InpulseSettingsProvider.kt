package vet.inpulse.app.registration.viewModels.records

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

/**
 * Resolves the settings from the component's own scope, or from the root scope when it has none.
 */
internal class InpulseSettingsProvider(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?):
	Function0<InpulseSettings>
{
	override operator fun invoke(): InpulseSettings {
		// The scope check runs on each invoke, and each call performs a new lookup.
		return if (component is KoinScopeComponent) {
			component.scope.get(qualifier = qualifier, parameters = parameters)
		}
		else {
			// The root scope is used when the component carries no scope of its own.
			component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
		}
	}
}
