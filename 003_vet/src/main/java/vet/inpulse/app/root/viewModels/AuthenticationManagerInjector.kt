/*
 * Gives callers a function that looks up the AuthenticationManager through Koin on every call,
 * forwarding the optional qualifier and parameters to that lookup.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

internal class AuthenticationManagerInjector(
    private val owner: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: ParametersDefinition? = null,
) : () -> AuthenticationManager {
    override fun invoke(): AuthenticationManager {
        // The owner's own scope is used when it has one; otherwise the lookup goes to the global
        // root scope, which cannot see scoped definitions.
        return if (owner is KoinScopeComponent) {
            owner.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            owner.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
