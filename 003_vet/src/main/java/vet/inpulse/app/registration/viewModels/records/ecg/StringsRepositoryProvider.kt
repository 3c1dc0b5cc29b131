/*
 * Wraps the Koin lookup of a StringsRepository in a function object, so the repository is resolved
 * only when the provider is invoked.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

class StringsRepositoryProvider(private val koinComponent: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> StringsRepository {
    /**
     * Nothing is cached here: every invoke repeats the lookup with the stored qualifier and
     * parameters.
     */
    override fun invoke(): StringsRepository = when(koinComponent) {
        is KoinScopeComponent -> {
            koinComponent.scope.get(qualifier = qualifier, parameters = parameters)
        }
        else -> {
            // Components without their own scope resolve from the root scope.
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
