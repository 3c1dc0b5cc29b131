/*
 * Wraps a Koin lookup of IncloudApi as a zero-argument function, so the component, qualifier and
 * parameter factory are captured now and the instance is resolved only when invoked.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

// Resolves the IncloudApi from the component's own scope, or from the root scope otherwise.
class TelemedicineCenterDetailsViewModelApiInject(component: KoinComponent,
qualifier: Qualifier?,
parameters: (() -> ParametersHolder)?
) : Function0<IncloudApi?> {
  private val component: KoinComponent = component
  private val qualifier: Qualifier? = qualifier
  private val parameters: (() -> ParametersHolder)? = parameters
  /**
   * Nothing is cached, so each call repeats the lookup, and a missing definition makes Koin's get
   * throw rather than return null.
   */
  public override operator fun invoke(): IncloudApi? = if (component is KoinScopeComponent)
      component.scope.get<IncloudApi>(qualifier, parameters)
  else component.getKoin().get<IncloudApi>(qualifier, parameters)
}
