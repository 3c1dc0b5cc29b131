/*
 * Resolves AppPreferences from Koin on each invocation, so callers can pass around a function in
 * place of the preferences object.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AppPreferences {
    override fun invoke(): AppPreferences = koinComponent.let {
        // Scope components use their own scope. Every other component resolves from the root
        // scope, with the same qualifier and parameters either way.
        if (it is KoinScopeComponent) {
            it.scope.get<AppPreferences>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<AppPreferences>(qualifier, parameters)
        }
    }
}
