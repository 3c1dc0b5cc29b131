/*
 * Resolves an EcgAnalysisFileCache through Koin on each invocation, holding the component,
 * qualifier and parameter factory until the cache is actually needed.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache

private class EcgAnalysisFileCacheGetter(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: (() -> ParametersHolder)?
) : () -> EcgAnalysisFileCache {
	override fun invoke(): EcgAnalysisFileCache {
		// A component with its own scope resolves from that scope; any other component uses the
		// Koin root scope with the same qualifier and parameters.
		return component.takeIf { it is KoinScopeComponent }
			?.let { (it as KoinScopeComponent).scope.get(qualifier, parameters) }
			?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
	}
}
