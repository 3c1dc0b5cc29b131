/*
 * Resolves an AppPreferences instance from Koin on each call, so an instance can be passed around
 * as a plain provider function. A KoinScopeComponent resolves from its own scope, and any other
 * component falls back to the Koin root scope.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppPreferences {
    override fun invoke(): AppPreferences {
        if (component is KoinScopeComponent)
            component.scope.apply {
                return get<AppPreferences>(qualifier, parameters)
            }
        else
            component.getKoin().scopeRegistry.rootScope.apply {
                return get<AppPreferences>(qualifier, parameters)
            }
    }
}
