/*
 * Wraps a Koin lookup in a function value, so whoever holds this as () -> ApplicationDBConnector
 * resolves the connector only when calling it, each time with the stored qualifier and parameters.
 */
package vet.inpulse.app.chat.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.database.application.ApplicationDBConnector

/**
 * Resolves [ApplicationDBConnector] from the component's own scope, or from the root scope otherwise.
 */
class ApplicationDBConnectorProvider(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ApplicationDBConnector {
    /**
     * The type to resolve is inferred from this declared return type, and the scope check repeats
     * on every call.
     */
    override fun invoke(): ApplicationDBConnector =
        if (injector is KoinScopeComponent) injector.scope.get(qualifier, parameters)
        else injector.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
}
