/*
 * Looks up an HttpClient from Koin each time it is invoked, using the given qualifier and building
 * the parameters only when the lookup runs.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import io.ktor.client.HttpClient

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class HttpClientProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> HttpClient {
    override fun invoke(): HttpClient {
        // A component with its own scope resolves from that scope; any other falls back to the
        // root scope.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
