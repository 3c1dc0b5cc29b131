/*
 * Defers resolving StringsRepository until this Function0 is invoked, then looks it up in Koin. A
 * scoped component resolves from its own scope; any other component falls back to the root scope
 * of its Koin instance.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

class TelemedicinePendingReportRequestsListViewModelStringsRepositoryInjector(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) :
    Function0<StringsRepository> {
    override fun invoke(): StringsRepository {
        // Both branches pass the same optional qualifier and parameters factory, so only the scope
        // used for the lookup differs.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get<StringsRepository>(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get<StringsRepository>(
                qualifier,
                parameters
            )
        }
    }
}
