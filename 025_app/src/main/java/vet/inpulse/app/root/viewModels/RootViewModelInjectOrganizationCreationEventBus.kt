/*
 * Resolves an OrganizationCreationEventBus through Koin on each call, with the stored qualifier
 * and parameters, and serves as a `() -> OrganizationCreationEventBus` provider whose lookup waits
 * until it is invoked.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Callers share one bus only when Koin declares it as a single; an unregistered type makes get
 * throw.
 */
internal class RootViewModelInjectOrganizationCreationEventBus(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> OrganizationCreationEventBus {
    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): OrganizationCreationEventBus =
        if (koinComponent is KoinScopeComponent) koinComponent.scope.get(qualifier, parameters)
        else koinComponent.getKoin().get(qualifier, parameters)
}
