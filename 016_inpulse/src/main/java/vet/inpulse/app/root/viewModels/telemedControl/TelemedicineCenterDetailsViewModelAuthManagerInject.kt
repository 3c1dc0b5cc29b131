/*
 * Delays resolving the AuthenticationManager until invoke, holding the Koin component, optional
 * qualifier and optional parameter factory from construction, in the same way as the other
 * injectors in this package.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

// Resolves the AuthenticationManager from the component's own scope, or from the root scope otherwise.
class TelemedicineCenterDetailsViewModelAuthManagerInject(component: KoinComponent,
qualifier: Qualifier?,
parameters: (() -> ParametersHolder)?
) : Function0<AuthenticationManager?> {
  private val component: KoinComponent = component
  private val qualifier: Qualifier? = qualifier
  private val parameters: (() -> ParametersHolder)? = parameters
  /**
   * The smart cast on the captured val lets the scope branch reach component.scope, and the
   * parameter lambda is passed to Koin without being evaluated here.
   */
  public override operator fun invoke(): AuthenticationManager? = if (component is KoinScopeComponent)
      component.scope.get<AuthenticationManager>(qualifier, parameters)
  else component.getKoin().get<AuthenticationManager>(qualifier, parameters)
}
