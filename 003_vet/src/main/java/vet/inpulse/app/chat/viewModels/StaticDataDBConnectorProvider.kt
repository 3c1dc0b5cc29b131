/*
 * Turns a Koin lookup into a function value: calling () -> StaticDataDBConnector resolves the
 * connector at that moment rather than at construction, reusing the stored qualifier and
 * parameters each time.
 */
package vet.inpulse.app.chat.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StaticDataDBConnector

/**
 * Resolves [StaticDataDBConnector] from the component's own scope, or from the root scope otherwise.
 */
class StaticDataDBConnectorProvider(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StaticDataDBConnector {
    /**
     * The type argument for get comes from this return type, and whether the component has its own
     * scope is checked on every call.
     */
    override fun invoke(): StaticDataDBConnector =
        if (injector is KoinScopeComponent) injector.scope.get(qualifier, parameters)
        else injector.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
}
