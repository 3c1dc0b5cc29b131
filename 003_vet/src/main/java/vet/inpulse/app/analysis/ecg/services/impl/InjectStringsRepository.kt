/*
 * Resolves a StringsRepository instance from Koin on each call, so it can be passed around as a
 * plain function and looked up only when needed.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.core.models.repository.StringsRepository

internal class InjectStringsRepository(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> StringsRepository {
    override fun invoke(): StringsRepository {
        // A scoped component resolves from its own scope; any other component uses the Koin root
        // scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
