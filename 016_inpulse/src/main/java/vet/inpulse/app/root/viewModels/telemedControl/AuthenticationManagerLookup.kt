/*
 * Resolves an AuthenticationManager through Koin on each invoke, putting off the lookup until call
 * time.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

internal class AuthenticationManagerLookup(
    private val receiver: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?
) : () -> AuthenticationManager {
    override fun invoke(): AuthenticationManager {
        // Scoped receivers resolve from their own scope, and other components use the root scope,
        // passing the same qualifier and parameters either way.
        return (if (receiver is KoinScopeComponent) receiver.scope.get(
            AuthenticationManager::class, qualifier, parameters
        ) else receiver.getKoin().scopeRegistry.rootScope.get(
            AuthenticationManager::class, qualifier, parameters
        ))
    }
}
