/*
 * Supplies an AuthenticationManager from Koin on each call, using the component's own scope when
 * it has one and the root scope otherwise.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

class AuthenticationManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AuthenticationManager {
    override fun invoke(): AuthenticationManager {
        // The safe cast yields null for a plain KoinComponent, so the elvis falls back to the root
        // scope; get's type argument is inferred from the declared return type.
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
