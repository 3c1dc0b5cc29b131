/*
 * Lets a caller hold the chat client as a plain () -> StreamChatClient and resolve it through Koin
 * only when invoked, passing the stored qualifier and parameters unchanged every time.
 */
package vet.inpulse.app.chat.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.chat.client.StreamChatClient

/**
 * Resolves [StreamChatClient] from the component's own scope, or from the root scope otherwise.
 */
class StreamChatClientProvider(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StreamChatClient {
    /**
     * The type to fetch is inferred from this return type, and the scoped-versus-root choice is
     * re-evaluated on each invocation.
     */
    override fun invoke(): StreamChatClient =
        if (injector is KoinScopeComponent) injector.scope.get(qualifier, parameters)
        else injector.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
}
