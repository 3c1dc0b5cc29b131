/*
 * Supplies an IncloudApi on demand from Koin as a no-argument function, deferring the lookup until
 * invoke.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

class IncloudApiProvider(private val koinComponent: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> IncloudApi {
    /**
     * A KoinScopeComponent resolves from its own scope; any other component falls back to the root
     * scope, with the same qualifier and parameters.
     */
    override fun invoke(): IncloudApi = when(koinComponent) {
        is KoinScopeComponent -> {
            koinComponent.scope.get(qualifier = qualifier, parameters = parameters)
        }
        else -> {
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
