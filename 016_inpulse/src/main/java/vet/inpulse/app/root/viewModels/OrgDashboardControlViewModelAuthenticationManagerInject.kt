/*
 * Lazily resolves the AuthenticationManager for OrgDashboardControlViewModel from Koin. It uses
 * the receiver's own scope when it has one and the root scope otherwise. The result is typed Any?,
 * so callers must cast it.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

class OrgDashboardControlViewModelAuthenticationManagerInject(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override operator fun invoke(): Any? = if (receiver is KoinScopeComponent) {
        receiver.scope.get<AuthenticationManager>(qualifier, parameters)
    } else {
        receiver.getKoin().scopeRegistry.rootScope.get<AuthenticationManager>(qualifier, parameters)
    }
}
