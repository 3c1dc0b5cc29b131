/*
 * Resolves a ClientDataRepository lazily from Koin as a no-argument function, so a caller can hold
 * the provider and fetch the repository only when invoked.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.persistence.ClientDataRepository

class ClientDataRepositoryProvider(private val koinComponent: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> ClientDataRepository {
    /**
     * Each call does a fresh lookup; scoped components use their own scope, others the root scope.
     */
    override fun invoke(): ClientDataRepository = when(koinComponent) {
        is KoinScopeComponent -> {
            koinComponent.scope.get(qualifier = qualifier, parameters = parameters)
        }
        else -> {
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
