/*
 * Resolves an AppPreferences instance from Koin each time it is invoked. The owning component's
 * own scope is used when it has one, and the Koin root scope is used otherwise.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.preferences.AppPreferences

class AppPreferencesInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<AppPreferences> {
    override operator fun invoke(): AppPreferences {
        val c = koinComponent
        // A scoped component resolves from its own scope, so definitions bound to that scope can
        // be found; any other component falls back to the global root scope.
        return if (c is KoinScopeComponent) {
            c.scope.get(qualifier, parameters)
        } else {
            c.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
