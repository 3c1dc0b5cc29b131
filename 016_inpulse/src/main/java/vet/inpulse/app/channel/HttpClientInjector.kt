package vet.inpulse.app.channel

import io.ktor.client.HttpClient
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [HttpClient] for [koinComponent]: from its own scope when it is a
 * [KoinScopeComponent], otherwise from Koin's root scope.
 */
class HttpClientInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Any?> {
    /**
     * The opt-in is needed because scopeRegistry is marked as an internal Koin API.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): Any? {
        // A scope component resolves from its own scope, so scoped definitions take priority over
        // the root ones.
        return when (koinComponent) {
            is KoinScopeComponent -> koinComponent.scope.get<HttpClient>(qualifier, parameters)
            else -> koinComponent.getKoin().scopeRegistry.rootScope.get<HttpClient>(qualifier, parameters)
        }
    }
}
