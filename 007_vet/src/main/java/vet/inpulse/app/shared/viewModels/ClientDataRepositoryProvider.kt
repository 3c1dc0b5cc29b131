/*
 * Implements a no-argument function type so a ClientDataRepository lookup can be handed around and
 * deferred; nothing is resolved at construction, and each invoke repeats the scope choice and the
 * Koin get with the stored qualifier and parameters.
 */
package vet.inpulse.app.shared.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.client.persistence.ClientDataRepository

/**
 * Resolves [ClientDataRepository] from the component's Koin scope, falling back to the
 * root scope.
 */
class ClientDataRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ClientDataRepository {
    override operator fun invoke(): ClientDataRepository {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        // A null qualifier or parameters factory is passed straight through, so the default
        // definition in the chosen scope is used.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
