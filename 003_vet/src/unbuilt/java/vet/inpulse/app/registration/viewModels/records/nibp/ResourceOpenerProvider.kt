/*
 * Resolves a ResourceOpener from Koin every time it is called, passing through the stored
 * qualifier and parameters.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.utils.ResourceOpener

class ResourceOpenerProvider(
    private val injector: KoinComponent, private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any? {
    /**
     * The lookup goes to the injector's own scope when it has one, and otherwise to the root scope
     * of its Koin instance.
     */
    override fun invoke(): Any = when (injector) {
        is KoinScopeComponent -> injector.scope.get<ResourceOpener>(qualifier, parameters)
        else -> injector.koin.scopeRegistry.rootScope.get<ResourceOpener>(qualifier, parameters)
    }
}
