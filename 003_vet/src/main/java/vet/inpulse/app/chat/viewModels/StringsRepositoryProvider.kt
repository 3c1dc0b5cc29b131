/*
 * Exposes a Koin lookup as a () -> StringsRepository function, so the repository is resolved when
 * called rather than when the provider is built, with the same qualifier and parameters each call.
 */
package vet.inpulse.app.chat.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Resolves [StringsRepository] from the component's own scope, or from the root scope otherwise.
 */
class StringsRepositoryProvider(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StringsRepository {
    /**
     * The type argument of get is inferred from this return type, and the scope branch is decided
     * anew on every call.
     */
    override fun invoke(): StringsRepository =
        if (injector is KoinScopeComponent) injector.scope.get(qualifier, parameters)
        else injector.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
}
