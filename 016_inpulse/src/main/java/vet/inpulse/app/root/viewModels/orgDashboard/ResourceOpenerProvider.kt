/*
 * Resolves a ResourceOpener from Koin each time it is invoked, with the given qualifier and
 * parameters built only when the lookup runs.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.utils.ResourceOpener

internal class ResourceOpenerProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: () -> ParametersHolder
) : () -> ResourceOpener {
    override fun invoke(): ResourceOpener {
        // A scope-owning component resolves from its own scope; any other component resolves from
        // the root scope instead.
        return if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }
}
