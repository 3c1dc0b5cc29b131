/*
 * Acts as a deferred AnestheticReportDataBuilder lookup shaped as a no-argument function; the
 * component, qualifier and parameters factory are only stored, and the scope choice plus Koin get
 * happen again on every invoke.
 */
package vet.inpulse.app.shared.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder

/**
 * Resolves [AnestheticReportDataBuilder] from the component's Koin scope, falling back to
 * the root scope.
 */
class AnestheticReportDataBuilderProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AnestheticReportDataBuilder {
    override operator fun invoke(): AnestheticReportDataBuilder {
        val scope = (component as? KoinScopeComponent)?.scope ?: component.getKoin().scopeRegistry.rootScope
        // Koin's get throws if the chosen scope has no matching definition, so a missing binding
        // surfaces at invoke time, not construction.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
