/*
 * Looks up an AuthenticationManager in Koin on demand, packaged as a no-argument function; the
 * receiver picks the scope, and the qualifier and parameters go to Koin as given.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.auth.AuthenticationManager

class AuthenticationManagerInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<AuthenticationManager> {
    override fun invoke(): AuthenticationManager {
        // A receiver that is a KoinScopeComponent is resolved from its own scope; any other
        // receiver falls back to the root scope of the Koin instance it returns.
        val definition: Function0<AuthenticationManager> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent) receiver.scope.get<AuthenticationManager>(AuthenticationManager::class, qualifier, parameters)
            else receiver.getKoin().scopeRegistry.rootScope.get<AuthenticationManager>(AuthenticationManager::class, qualifier, parameters)
        }
        return definition.invoke()
    }
}
