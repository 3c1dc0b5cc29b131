/*
 * Supplies the OrganizationCreationEventBus through Koin on each call, so holders of this function
 * get whatever instance the chosen scope returns at that moment.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class OrganizationCreationEventBusInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> OrganizationCreationEventBus {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): OrganizationCreationEventBus = if (component is KoinScopeComponent) {
        component.scope.get(qualifier = qualifier, parameters = parameters)
    } else {
        component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
    }

}
