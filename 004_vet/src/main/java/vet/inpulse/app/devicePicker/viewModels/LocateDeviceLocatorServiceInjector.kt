/*
 * Supplies a DeviceLocatorService on demand from Koin. It resolves the service in the component's
 * own scope when the component has one, and otherwise in the root scope.
 */
package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.services.DeviceLocatorService

class LocateDeviceLocatorServiceInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<DeviceLocatorService> {
    override fun invoke(): DeviceLocatorService =
        if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(
                clazz = DeviceLocatorService::class,
                qualifier = qualifier,
                parameters = parameters,
            )
        } else {
            koinComponent
                .getKoin()
                .scopeRegistry
                .rootScope
                .get(clazz = DeviceLocatorService::class, qualifier = qualifier, parameters = parameters)
        }
}
