/*
 * Resolves AppPreferences from Koin each time it is invoked, so it can be passed wherever a () ->
 * AppPreferences supplier is expected.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

class AppPreferencesLookup(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: (() -> ParametersHolder)?) : () -> AppPreferences {
    override fun invoke(): AppPreferences {
        // Scoped components resolve in their own scope, and any other component falls back to the
        // Koin root scope, with the same qualifier and parameters.
        return if(component is KoinScopeComponent) {
            component.scope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
        }
    }

}
