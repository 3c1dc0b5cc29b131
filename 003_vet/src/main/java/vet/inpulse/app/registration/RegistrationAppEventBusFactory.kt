/*
 * Koin definition that ignores scope and parameters and builds a new RegistrationAppEventBus per
 * call.
 */
package vet.inpulse.app.registration

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RegistrationAppEventBusFactory : (Scope, ParametersHolder) -> Any {
    override fun invoke(single: Scope, params: ParametersHolder): Any =
        RegistrationAppEventBus()
}
