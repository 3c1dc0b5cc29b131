/*
 * Resolves a StaticDataDBConnector from Koin on each invocation, exposing the lookup as a () ->
 * StaticDataDBConnector function that can be passed around before anything is created.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StaticDataDBConnector

internal class StaticDataDBConnectorProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> StaticDataDBConnector {
    override operator fun invoke(): StaticDataDBConnector {
        // Scope choice: the component's own scope if it has one, else the root scope of its Koin
        // instance. Qualifier and parameters are forwarded as given.
        return if (component is KoinScopeComponent) {
            component.scope.get<StaticDataDBConnector>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<StaticDataDBConnector>(qualifier, parameters)
        }
    }
}
