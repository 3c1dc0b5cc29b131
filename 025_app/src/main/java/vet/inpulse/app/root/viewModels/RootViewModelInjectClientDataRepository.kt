/*
 * Resolves a ClientDataRepository through Koin on every call, with the stored qualifier and
 * parameters, and acts as a `() -> ClientDataRepository` provider so the lookup happens only when
 * the repository is first needed.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.persistence.ClientDataRepository

/**
 * No caching happens here, so singleness comes from the Koin definition alone; a missing
 * definition makes get throw.
 */
internal class RootViewModelInjectClientDataRepository(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ClientDataRepository {
    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): ClientDataRepository =
        if (koinComponent is KoinScopeComponent) koinComponent.scope.get(qualifier, parameters)
        else koinComponent.getKoin().get(qualifier, parameters)
}
