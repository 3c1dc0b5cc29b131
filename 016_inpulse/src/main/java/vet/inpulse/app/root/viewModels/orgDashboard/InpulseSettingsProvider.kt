/*
 * Wraps a Koin component as a function that looks up InpulseSettings, passing along the stored
 * qualifier and parameter factory.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

/**
 * The parameter factory is handed to Koin unevaluated, so parameters are only built when a lookup
 * needs them.
 */
class InpulseSettingsProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> InpulseSettings {
    /**
     * Nothing is cached here; each call repeats the lookup.
     */
    override fun invoke(): InpulseSettings {
        // Scoped components resolve from their own scope, others from the root scope
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<InpulseSettings>(qualifier, parameters)
        }
        else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<InpulseSettings>(qualifier, parameters)
        }
    }

}
