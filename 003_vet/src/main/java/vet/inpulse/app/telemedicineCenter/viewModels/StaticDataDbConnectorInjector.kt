/*
 * Fetches a StaticDataDBConnector from Koin each time it is called, using the same scope choice as
 * the other injectors here: the receiver's own scope when it has one, otherwise the root scope.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StaticDataDBConnector

class StaticDataDbConnectorInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StaticDataDBConnector> {
    override fun invoke(): StaticDataDBConnector {
        // If no definition matches the type and qualifier in the chosen scope, Koin's get throws,
        // and invoke passes that exception on to the caller.
        val definition: Function0<StaticDataDBConnector> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent) receiver.scope.get<StaticDataDBConnector>(StaticDataDBConnector::class, qualifier, parameters)
            else receiver.getKoin().scopeRegistry.rootScope.get<StaticDataDBConnector>(StaticDataDBConnector::class, qualifier, parameters)
        }
        return definition.invoke()
    }
}
