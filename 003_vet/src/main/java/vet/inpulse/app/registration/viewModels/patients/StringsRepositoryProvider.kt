/*
 * Supplies a StringsRepository from Koin on demand, resolving it anew on each call with an
 * optional qualifier and lazily built parameters.
 */
package vet.inpulse.app.registration.viewModels.patients

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

internal class StringsRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null
): ()->StringsRepository {
    override fun invoke(): StringsRepository {
        // A component with its own scope resolves from that scope, and any other component falls
        // back to Koin's root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(qualifier = qualifier, parameters = parameters)
        }
    }
}
