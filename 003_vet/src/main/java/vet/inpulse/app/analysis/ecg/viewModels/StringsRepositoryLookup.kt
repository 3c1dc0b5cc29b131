/*
 * Resolves StringsRepository from Koin when invoked. It uses the component's own scope if the
 * component is a KoinScopeComponent and the root scope otherwise, and it passes the qualifier and
 * parameters through.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

class StringsRepositoryLookup(
	private val koinComponent: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
	/**
	 * Each call performs a new lookup, and nothing is cached here.
	 */
	override fun invoke(): Any? {
		if (this.koinComponent is KoinScopeComponent) {
			return this.koinComponent.scope.get(StringsRepository::class, this.qualifier, this.parameters)
		}
		return this.koinComponent.getKoin().scopeRegistry.rootScope.get(StringsRepository::class, this.qualifier, this.parameters)
	}
}
