/*
 * Resolves an AnestheticReportDataBuilder from Koin each time it is invoked as a function, so a
 * caller can keep a provider and fetch the builder only when it needs one.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder

internal class AnestheticReportDataBuilderInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AnestheticReportDataBuilder {
    override fun invoke(): AnestheticReportDataBuilder = koinComponent.let {
        // A scope component resolves from its own scope. Any other component falls back to the
        // global root scope. Both paths use the same qualifier and parameters.
        if (it is KoinScopeComponent) {
            it.scope.get<AnestheticReportDataBuilder>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<AnestheticReportDataBuilder>(qualifier, parameters)
        }
    }
}
