/*
 * Puts off resolving StringsRepository from Koin until invoke, and repeats the lookup on each
 * call.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

class StringsRepositoryLookup(val component: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> StringsRepository {
    override fun invoke(): StringsRepository {
        // A KoinScopeComponent resolves in its own scope, so definitions in that scope are found;
        // any other component resolves through the root scope.
        return if(component is KoinScopeComponent) {
            component.scope.get<StringsRepository>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<StringsRepository>(qualifier = qualifier, parameters = parameters)
        }
    }

}
