/*
 * Resolves AppPreferences from Koin on each call, using the injector's own scope when it is a
 * KoinScopeComponent and the root scope otherwise.
 */
package vet.inpulse.app.shared.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesInjector(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AppPreferences {
    override fun invoke(): AppPreferences {
        // The qualifier and parameters pass unchanged to either lookup, and nothing is cached, so
        // every invoke does a fresh Koin get.
        return if (injector is KoinScopeComponent) injector.scope.get(
            qualifier = qualifier,
            parameters = parameters
        )
        else injector.getKoin().scopeRegistry.rootScope.get(
            qualifier = qualifier,
            parameters = parameters
        )
    }

}
