/*
 * Supplies a StreamChatClient from Koin on each call, using the component's scope if it is scoped,
 * otherwise the root scope.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.chat.client.StreamChatClient

class StreamChatClientInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> StreamChatClient {
    override fun invoke(): StreamChatClient {
        // getKoin() is also evaluated at invoke time, so the root scope used is whichever the
        // component reports at that moment.
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
