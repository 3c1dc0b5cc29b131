/*
 * Koin definition callback returning a fresh DevicesHolder on each invocation, without consulting
 * scope or parameters.
 */
package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import vet.inpulse.app.shared.utils.DevicesHolder

class DevicesHolderFactory : Function2<Scope, ParametersHolder, Any> {
    override operator fun invoke(scope: Scope, params: ParametersHolder): Any {
        return DevicesHolder()
    }
}
