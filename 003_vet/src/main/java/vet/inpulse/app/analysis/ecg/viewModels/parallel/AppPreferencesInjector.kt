/*
 * Resolves AppPreferences from Koin each time it is invoked, passing the stored qualifier and
 * parameter factory through unchanged.
 */
package vet.inpulse.app.analysis.ecg.viewModels.parallel

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

internal class AppPreferencesInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppPreferences {
    override fun invoke(): AppPreferences {
        // A scope component resolves from its own scope. Any other receiver falls back to the Koin
        // root scope, so definitions scoped elsewhere are not seen there.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get<AppPreferences>(
                qualifier = qualifier,
                parameters = parameters
            )
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get<AppPreferences>(
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
