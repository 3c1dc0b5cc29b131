/*
 * Resolves an AppPreferences instance through Koin each time it is invoked, passing on the given
 * qualifier and lazy parameters, and returns it typed as Any; nothing is cached here.
 */
package vet.inpulse.app.shared.auth

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

@PublishedApi
internal class AppPreferencesLookup(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any {
    override fun invoke(): Any {
        // Resolve from the component's own scope when it has one, otherwise from the root scope
        val raw = if (receiver is KoinScopeComponent) {
            receiver.scope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
        } else {
            // A plain KoinComponent has no scope of its own, so the lookup falls back to the Koin
            // instance's root scope.
            receiver.getKoin().scopeRegistry.rootScope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
        }
        return raw
    }
}
