/*
 * Resolves the IncloudApi from Koin using the same scope-first lookup as the AuthenticationManager
 * helper, with qualifier and parameters forwarded as given.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

@OptIn(KoinInternalApi::class)
private fun injectIncloudApi(
    component: KoinComponent,
    qualifier: Qualifier?,
    parameters: (() -> ParametersHolder)?
) = if (component is KoinScopeComponent) {
    // Scope components get the API from their own scope; every other component falls back to the
    // root scope, which needs the internal-API opt-in.
    component.scope.get(
        IncloudApi::class,
        qualifier,
        parameters
    )
} else {
    component.getKoin().scopeRegistry.rootScope.get(
        IncloudApi::class,
        qualifier,
        parameters
    )
}
