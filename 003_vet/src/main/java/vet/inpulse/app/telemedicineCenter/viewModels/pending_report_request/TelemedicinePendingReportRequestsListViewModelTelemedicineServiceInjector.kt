/*
 * Supplies TelemedicineService on demand by querying Koin each time the provider is invoked. It
 * prefers the component's scope when the component is a KoinScopeComponent and otherwise resolves
 * from the root scope.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService

class TelemedicinePendingReportRequestsListViewModelTelemedicineServiceInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) :
    Function0<TelemedicineService> {
    override fun invoke(): TelemedicineService {
        // The lookup is repeated on every invoke; the provider keeps no reference to a result it
        // has already resolved.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<TelemedicineService>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<TelemedicineService>(
                qualifier,
                parameters
            )
        }
    }
}
