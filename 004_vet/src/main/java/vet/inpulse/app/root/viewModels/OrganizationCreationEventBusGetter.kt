package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [OrganizationCreationEventBus] from the component's own scope when it has one,
 * otherwise from the Koin root scope.
 */
class OrganizationCreationEventBusGetter(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> OrganizationCreationEventBus {
    /**
     * A scoped component resolves from its own scope, so a bus declared there takes precedence
     * over a root definition.
     */
    override fun invoke(): OrganizationCreationEventBus = if (koinComponent is KoinScopeComponent) {
        koinComponent.scope.get(qualifier, parameters)
    } else {
        // Components without a scope fall back to the root scope, using the same qualifier and
        // parameters.
        koinComponent.getKoin()
            .scopeRegistry
            .rootScope
            .get(qualifier, parameters)
    }
}
