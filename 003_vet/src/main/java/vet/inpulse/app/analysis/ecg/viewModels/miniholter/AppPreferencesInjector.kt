/*
 * Resolves an AppPreferences instance from Koin each time it is invoked, so it can be used
 * wherever a () -> AppPreferences is expected, such as a lazy initializer.
 */
package vet.inpulse.app.analysis.ecg.viewModels.miniholter

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

// Injector of App Preferences store, lazy initializer with possibility to pass params
class AppPreferencesInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<AppPreferences> {
    override fun invoke(): AppPreferences {
        // A KoinScopeComponent receiver resolves from its own scope; any other receiver falls back
        // to its Koin root scope.
        return if (receiver is KoinScopeComponent) receiver.scope.get(qualifier, parameters)
        else receiver.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
