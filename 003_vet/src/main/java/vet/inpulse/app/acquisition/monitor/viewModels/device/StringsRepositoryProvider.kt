/*
 * Resolves a StringsRepository from Koin every time it is invoked, so the dependency is fetched
 * only when the () -> StringsRepository function is actually called.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StringsRepository

internal class StringsRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> StringsRepository {
    override operator fun invoke(): StringsRepository {
        // Scoped components resolve through their own scope. Any other KoinComponent uses the root
        // scope of the Koin instance it reports.
        return if (component is KoinScopeComponent) {
            component.scope.get<StringsRepository>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<StringsRepository>(qualifier, parameters)
        }
    }
}
