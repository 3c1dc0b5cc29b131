/*
 * Resolves an HttpClient from Koin on every call, so the object can stand in wherever a () ->
 * HttpClient provider is expected. Scoped injectors resolve from their own scope, and all others
 * resolve from the Koin root scope.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import io.ktor.client.HttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * In-line injection
 */
class InjectHttpClient(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> HttpClient {

    override fun invoke(): HttpClient {
        return if (injector is KoinScopeComponent) {
            // The qualifier and parameters are passed through unchanged, and a null qualifier
            // selects the unqualified definition.
            injector.scope.get<HttpClient>(
                qualifier = qualifier, parameters = parameters
            )
        } else {
            injector.getKoin().scopeRegistry.rootScope.get<HttpClient>(
                qualifier = qualifier, parameters = parameters
            )
        }
    }

}
