/*
 * Supplies a ClientDataRepository by resolving it from Koin on every invoke. No instance is
 * cached, so each call does a fresh lookup.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.persistence.ClientDataRepository

class ClientDataRepositoryLookup(val component: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> ClientDataRepository {
    override fun invoke(): ClientDataRepository {
        // Picks the component's own scope when it is a KoinScopeComponent, and otherwise the root
        // scope.
        return if(component is KoinScopeComponent) {
            component.scope.get<ClientDataRepository>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<ClientDataRepository>(qualifier = qualifier, parameters = parameters)
        }
    }

}
