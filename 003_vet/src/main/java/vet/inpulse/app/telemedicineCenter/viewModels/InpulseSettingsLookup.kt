/*
 * Resolves InpulseSettings from Koin each time it is invoked, passing the stored qualifier and
 * parameters, and caches nothing, so every call does a new lookup.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

class InpulseSettingsLookup(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> InpulseSettings {
    /**
     * A scope component resolves from its own scope, while any other component falls back to the
     * root scope of its Koin instance.
     */
    override fun invoke(): InpulseSettings = when (koinComponent) {
        is KoinScopeComponent -> koinComponent.scope.get(qualifier = qualifier, parameters = parameters)
        else -> koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
    }
}
