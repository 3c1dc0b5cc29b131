/*
 * Builds an AuthenticationManager from Koin each time the provider is invoked. The optional
 * qualifier and parameter factory are passed through unchanged to the lookup.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

class AuthenticationManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) :
    () -> AuthenticationManager {
    override fun invoke(): AuthenticationManager {
        // A KoinScopeComponent looks the type up in its own scope, so scoped definitions resolve.
        // Any other component falls back to the root scope of its Koin instance.
        return if (component is KoinScopeComponent) {
            component.scope.get(AuthenticationManager::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(
                AuthenticationManager::class,
                qualifier,
                parameters
            )
        }
    }
}
