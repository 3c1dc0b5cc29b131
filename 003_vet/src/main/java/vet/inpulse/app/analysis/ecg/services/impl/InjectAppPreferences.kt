/*
 * Resolves an AppPreferences instance from Koin each time it is invoked, so a caller can hold it
 * as a plain function and look it up only when needed.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.preferences.AppPreferences

internal class InjectAppPreferences(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppPreferences {
    override fun invoke(): AppPreferences {
        // A scoped component resolves from its own scope; any other component uses the Koin root
        // scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
