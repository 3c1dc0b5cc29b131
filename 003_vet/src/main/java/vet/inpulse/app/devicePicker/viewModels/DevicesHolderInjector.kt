/*
 * Resolves a DevicesHolder from Koin each time it is invoked, so it can act as a deferred provider
 * for a component's dependency.
 */
package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.DevicesHolder

class DevicesHolderInjector(val koinComponent: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?) : () -> Any? {
    override fun invoke(): Any? =
        if (koinComponent is KoinScopeComponent) {
            // The qualifier and parameter factory pass through unchanged; when both are null, Koin
            // resolves by type alone.
            koinComponent.scope.get<DevicesHolder>(DevicesHolder::class, qualifier, parameters)
        }
        else {
            // Components without their own scope resolve from the root scope
            koinComponent.getKoin().scopeRegistry.rootScope.get<DevicesHolder>(DevicesHolder::class, qualifier, parameters)
        }
}
