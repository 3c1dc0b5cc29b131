/*
 * Resolves an HttpClient from Koin on each invocation, using the given qualifier and parameters.
 * It prefers the component's own scope when it has one and otherwise uses the root scope.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import io.ktor.client.HttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class HttpClientProvider(
    private val inject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> HttpClient {
    /**
     * The root-scope branch is taken only when inject is not a KoinScopeComponent.
     */
    override fun invoke(): HttpClient =
        (inject as? KoinScopeComponent)
            ?.scope
            ?.get<HttpClient>(qualifier, parameters)
            ?: inject.koin.scopeRegistry.rootScope.get<HttpClient>(qualifier, parameters)
}
