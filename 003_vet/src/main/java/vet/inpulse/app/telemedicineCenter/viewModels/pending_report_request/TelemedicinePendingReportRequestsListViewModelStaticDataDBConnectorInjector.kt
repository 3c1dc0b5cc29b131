/*
 * Builds a lazy provider for StaticDataDBConnector: invoking it asks Koin for the connector only
 * at that moment, not when the provider is created. It uses the component's own scope if it has
 * one, otherwise the root scope of its Koin instance.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StaticDataDBConnector

class TelemedicinePendingReportRequestsListViewModelStaticDataDBConnectorInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) :
    Function0<StaticDataDBConnector> {
    override fun invoke(): StaticDataDBConnector {
        // The scope is chosen on every call, and the same qualifier and parameters factory go to
        // whichever scope is picked.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<StaticDataDBConnector>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<StaticDataDBConnector>(
                qualifier,
                parameters
            )
        }
    }
}
