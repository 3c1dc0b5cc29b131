/*
 * Supplies AuthenticationManager on demand as a zero-argument function. Each invoke runs a Koin
 * lookup with the stored qualifier and parameters, so the object fits wherever a () ->
 * AuthenticationManager is expected.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

// Resolves AuthenticationManager from the component's own scope if it has one, else from the root scope.
class OrgEditUserInfoViewModelAuthenticationManagerInject(
    val receiver: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?,
) : () -> AuthenticationManager {
    override fun invoke(): AuthenticationManager {
        // The type check smart-casts receiver, so its scope is reachable; a component without its
        // own scope takes the branch below.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(
                AuthenticationManager::class,
                qualifier,
                parameters,
            )
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(
                AuthenticationManager::class,
                qualifier,
                parameters,
            )
        }
    }
}
