/*
 * Looks up the IncloudApi from Koin on every invocation, so callers can hold this function object
 * and defer resolution until the API is actually needed.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.client.apis.incloud.IncloudApi

internal class IncloudApiProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> vet.inpulse.core.client.apis.incloud.IncloudApi {
    override fun invoke(): vet.inpulse.core.client.apis.incloud.IncloudApi =
        if (koinComponent is KoinScopeComponent) {
            // Scoped components resolve here, so a definition tied to that scope is found.
            koinComponent.scope.get(qualifier, parameters)
        } else {
            // Other components use the root scope, where scope-bound definitions are not visible.
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
}
