/*
 * Resolves an HttpClient from Koin on each invocation, acting as a deferred factory function. A
 * component with its own scope resolves from that scope, and any other falls back to the root
 * scope. Both paths pass the optional qualifier and parameters.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import io.ktor.client.HttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinHttpClientProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null,
) : () -> HttpClient {

    override fun invoke(): HttpClient {
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(
                HttpClient::class,
                qualifier,
                parameters,
            )
        } else {
            koinComponent.koin.scopeRegistry.rootScope.get(
                HttpClient::class,
                qualifier,
                parameters,
            )
        }
    }
}
