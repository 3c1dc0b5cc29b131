/*
 * Fetches a DevicesHolder from Koin each time it is invoked, so callers can hold a plain function
 * instead of the container.
 */
package vet.inpulse.app.deviceConfig.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.utils.DevicesHolder

class DevicesHolderLookup constructor(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DevicesHolder {
    /**
     * Uses the component's own scope when it is a KoinScopeComponent, otherwise its Koin root
     * scope, and passes the qualifier and parameter factory through to get.
     */
    override operator fun invoke(): DevicesHolder = 
        run { if (koinComponent is KoinScopeComponent) koinComponent.scope else koinComponent.getKoin().scopeRegistry.rootScope }.
            run { get(DevicesHolder::class, qualifier, parameters) }
}
