/*
 * Resolves a ResourceOpener through Koin whenever it is invoked, so a caller holding only a
 * function reference gets the instance at the moment of use.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.ResourceOpener

class ResourceOpenerInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ResourceOpener> {
    override fun invoke(): ResourceOpener {
        val definition: Function0<ResourceOpener> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent) receiver.scope.get<ResourceOpener>(ResourceOpener::class, qualifier, parameters)
            else receiver.getKoin().scopeRegistry.rootScope.get<ResourceOpener>(ResourceOpener::class, qualifier, parameters)
        }
        // The lambda runs at once and nothing is cached, so whether repeated calls return one
        // instance depends on how Koin registers the definition.
        return definition.invoke()
    }
}
