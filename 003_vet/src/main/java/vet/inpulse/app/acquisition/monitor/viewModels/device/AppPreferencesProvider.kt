/*
 * Resolves an AppPreferences instance from Koin on every invocation, so the lookup waits until the
 * () -> AppPreferences function is called. Qualifier and parameters pass through unchanged.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> AppPreferences {
    override operator fun invoke(): AppPreferences {
        // A KoinScopeComponent resolves from its own scope, so definitions tied to that scope can
        // be found.
        return if (component is KoinScopeComponent) {
            component.scope.get<AppPreferences>(qualifier, parameters)
        } else {
            // Components without their own scope resolve from the root scope of the Koin instance
            // they belong to.
            component.getKoin().scopeRegistry.rootScope.get<AppPreferences>(qualifier, parameters)
        }
    }
}
