/*
 * Resolves a ClientDataRepository from Koin each time it is invoked, with no caching. A component
 * that has its own scope resolves from that scope, and any other component resolves from the root
 * scope, both with the stored qualifier and parameters.
 */
package vet.inpulse.app.shared.nibp.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.persistence.ClientDataRepository

private class ClientDataRepositoryLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ClientDataRepository
{

    override fun invoke(): ClientDataRepository {
        // Only components implementing KoinScopeComponent carry a scope of their own, so every
        // other component falls back to the global root scope.
        return when (component) {
            is KoinScopeComponent -> component.scope.get(qualifier, parameters)
            else -> component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }

}
