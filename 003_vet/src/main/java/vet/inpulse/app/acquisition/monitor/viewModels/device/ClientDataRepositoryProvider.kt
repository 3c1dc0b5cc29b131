/*
 * Resolves a ClientDataRepository from Koin whenever the provider is invoked, so callers can hold
 * a plain () -> ClientDataRepository and defer the lookup.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.client.persistence.ClientDataRepository

internal class ClientDataRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> ClientDataRepository {
    override operator fun invoke(): ClientDataRepository {
        // Scoped components see definitions bound to their own scope. All others fall back to the
        // root scope, with the same qualifier and parameters.
        return if (component is KoinScopeComponent) {
            component.scope.get<ClientDataRepository>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<ClientDataRepository>(qualifier, parameters)
        }
    }
}
