/*
 * Resolves a StringsRepository through Koin on each invocation, so it can be passed around as a
 * plain function value.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StringsRepository

internal class StringsRepositoryLookup(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> StringsRepository {
    override fun invoke(): StringsRepository {
        // A scoped component resolves from its own scope, so scoped definitions are found; any
        // other component falls back to the root scope.
        val scope = when (koinComponent) {
            is KoinScopeComponent -> koinComponent.scope
            else -> koinComponent.getKoin().scopeRegistry.rootScope
        }
        // The stored qualifier and parameters are passed unchanged to every lookup.
        return scope.get(
            clazz = StringsRepository::class,
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
