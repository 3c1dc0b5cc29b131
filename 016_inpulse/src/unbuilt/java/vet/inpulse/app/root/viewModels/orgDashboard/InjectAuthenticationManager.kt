/*
 * Resolves an AuthenticationManager from Koin and passes the optional qualifier and parameter
 * factory through unchanged.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

@OptIn(KoinInternalApi::class)
private fun injectAuthenticationManager(
    component: KoinComponent,
    qualifier: Qualifier?,
    parameters: (() -> ParametersHolder)?
) = if (component is KoinScopeComponent) {
    // A KoinScopeComponent looks the instance up in its own scope, so its scoped definitions win;
    // other components use the root scope.
    component.scope.get(
        AuthenticationManager::class,
        qualifier,
        parameters
    )
} else {
    // Reading scopeRegistry is Koin internal API, hence the opt-in on the function.
    component.getKoin().scopeRegistry.rootScope.get(
        AuthenticationManager::class,
        qualifier,
        parameters
    )
}
