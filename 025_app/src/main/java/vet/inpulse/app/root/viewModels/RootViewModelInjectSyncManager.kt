/*
 * Resolves a SyncManager through Koin each time it is called, using the qualifier and parameters
 * given at construction, and works as a `() -> SyncManager` provider that defers the lookup until
 * invocation.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.cloudSync.SyncManager

/**
 * Nothing is cached here; a missing definition makes Koin's get throw rather than return null.
 */
internal class RootViewModelInjectSyncManager(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> SyncManager {
    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): SyncManager =
        if (koinComponent is KoinScopeComponent) koinComponent.scope.get(qualifier, parameters)
        else koinComponent.getKoin().get(qualifier, parameters)
}
