/*
 * Resolves a Ktor HttpClient through Koin on each invocation, so the lookup is deferred until a
 * client is needed.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import io.ktor.client.HttpClient

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class HttpClientGetter(
	private val component: KoinComponent,
	private val qualifier: Qualifier?,
	private val parameters: (() -> ParametersHolder)?,
) : () -> HttpClient {
	override fun invoke(): HttpClient {
		// Components with their own Koin scope resolve from it; all others fall back to the root
		// scope with the same arguments.
		return component.takeIf { it is KoinScopeComponent }
			?.let { (it as KoinScopeComponent).scope.get(qualifier, parameters) }
			?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
	}
}
