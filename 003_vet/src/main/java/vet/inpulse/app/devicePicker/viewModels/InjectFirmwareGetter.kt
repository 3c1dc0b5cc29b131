/*
 * Looks up a FirmwareGetter in Koin only when invoked, so an instance works as a deferred () ->
 * FirmwareGetter factory.
 */
package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.shared.cloud.FirmwareGetter

private class InjectFirmwareGetter(val koinComponent: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> FirmwareGetter {
    override fun invoke(): FirmwareGetter {
        // A scoped component resolves from its own scope and any other from the root scope, each
        // time with the same qualifier and parameters.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<FirmwareGetter>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<FirmwareGetter>(qualifier, parameters)
        }
    }
}
