package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.services.DeviceLocatorService

/**
 * Resolves the DeviceLocatorService only when invoked, so resolution can wait until first use.
 */
private class InjectDeviceLocatorService(val thisInject: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> DeviceLocatorService {
    override fun invoke(): DeviceLocatorService {
        // A scope component resolves from its own scope; any other component uses the Koin root
        // scope.
        return if (thisInject is KoinScopeComponent) {
            thisInject.scope.get<DeviceLocatorService>(qualifier, parameters)
        } else {
            thisInject.getKoin().scopeRegistry.rootScope.get<DeviceLocatorService>(qualifier, parameters)
        }
    }
}
