/*
 * Looks up a StringsRepository through Koin when invoked, so it can be handed around as a plain
 * function that gives the repository lazily.
 */
package vet.inpulse.app.registration.viewModels.records

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StringsRepository

// Resolves StringsRepository from the component's own scope if it has one, otherwise from the root scope.
class StringsRepositoryProvider(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?): () -> Any? {
    /**
     * Each call does a new lookup, and nothing is cached here. The qualifier and parameters go
     * unchanged to whichever scope is used.
     */
    override fun invoke(): Any? {
        return if (component is KoinScopeComponent){
            component.scope.get(StringsRepository::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(StringsRepository::class, qualifier, parameters)
        }
    }
}
