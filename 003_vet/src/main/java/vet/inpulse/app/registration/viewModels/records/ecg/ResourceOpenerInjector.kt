/*
 * Supplies a ResourceOpener from Koin on each call, looking in the component's scope before the
 * root scope.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.ResourceOpener

/**
 * The component is held rather than its scope, so the scope is read when invoke runs, not when the
 * injector is built.
 */
class ResourceOpenerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ResourceOpener {
    override fun invoke(): ResourceOpener {
        return (component as? KoinScopeComponent)?.scope?.get(qualifier, parameters)
            ?: component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
    }
}
