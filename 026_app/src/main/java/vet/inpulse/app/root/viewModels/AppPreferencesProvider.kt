/*
 * Resolves AppPreferences from Koin on each invoke, passing the stored qualifier and parameters
 * factory through unchanged, so the lookup happens when invoked rather than at construction.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<AppPreferences> {
    override fun invoke(): AppPreferences {
        // A scope component resolves from its own scope so that scoped definitions are found; any
        // other component falls back to the Koin root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(AppPreferences::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(
                AppPreferences::class,
                qualifier,
                parameters
            )
        }
    }
}
