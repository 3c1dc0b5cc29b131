/*
 * Looks up an AcquisitionService in Koin only when invoked, so an instance can be handed out as a
 * deferred () -> AcquisitionService factory.
 */
package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.acquisition.services.AcquisitionService

private class InjectAcquisitionService(val koinComponent: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> AcquisitionService {
    override fun invoke(): AcquisitionService {
        // A KoinScopeComponent resolves from its own scope; any other component falls back to the
        // root scope, passing the qualifier and parameters through unchanged.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<AcquisitionService>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<AcquisitionService>(qualifier, parameters)
        }
    }
}
