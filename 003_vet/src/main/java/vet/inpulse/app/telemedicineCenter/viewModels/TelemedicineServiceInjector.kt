/*
 * Obtains a TelemedicineService from Koin as a no-argument function, picking the scope from the
 * receiver passed at construction.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService

class TelemedicineServiceInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<TelemedicineService> {
    override fun invoke(): TelemedicineService {
        // The scope test runs at every call, so a KoinScopeComponent's scope property is read at
        // call time rather than captured when the injector is built.
        val definition: Function0<TelemedicineService> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent) receiver.scope.get<TelemedicineService>(TelemedicineService::class, qualifier, parameters)
            else receiver.getKoin().scopeRegistry.rootScope.get<TelemedicineService>(TelemedicineService::class, qualifier, parameters)
        }
        // Each call returns whatever Koin resolves at that moment.
        return definition.invoke()
    }
}
