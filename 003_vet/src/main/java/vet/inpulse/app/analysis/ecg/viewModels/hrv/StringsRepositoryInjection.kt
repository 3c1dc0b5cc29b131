/*
 * Resolves a StringsRepository from Koin each time it is invoked. The owning component's own scope
 * is used when it has one, and the Koin root scope is used otherwise.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StringsRepository

class StringsRepositoryInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StringsRepository> {
    override operator fun invoke(): StringsRepository {
        val c = koinComponent
        // Scope-aware components look up in their own scope so scope-bound definitions are found;
        // plain components use the root scope shared by the whole Koin instance.
        return if (c is KoinScopeComponent) {
            c.scope.get(qualifier, parameters)
        } else {
            c.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
