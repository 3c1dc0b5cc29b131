/*
 * Supplies an IncloudApi from Koin on each call, from the component's scope when available, else
 * from the root scope.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

/**
 * Being a () -> IncloudApi, an instance can be passed wherever a supplier function is expected,
 * for example lazy(injector).
 */
class IncloudApiInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> IncloudApi {
    override fun invoke(): IncloudApi {
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
