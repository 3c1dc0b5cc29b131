/*
 * Resolves a ResourceOpener from Koin on each call, which lets code ask for it only when a
 * resource must be opened.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.ResourceOpener

internal class ResourceOpenerInjection(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ResourceOpener {
    override fun invoke(): ResourceOpener = koinComponent.let {
        // Scope components resolve from their own scope. Others use the root scope, and both paths
        // pass the same qualifier and parameters.
        if (it is KoinScopeComponent) {
            it.scope.get<ResourceOpener>(qualifier, parameters)
        } else {
            it.getKoin().scopeRegistry.rootScope.get<ResourceOpener>(qualifier, parameters)
        }
    }
}
