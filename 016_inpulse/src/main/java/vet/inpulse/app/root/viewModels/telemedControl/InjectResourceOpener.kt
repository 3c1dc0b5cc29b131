/*
 * Wraps a Koin lookup of ResourceOpener in a function object, so callers can take a () ->
 * ResourceOpener and resolve it only when needed. The scope follows the injector type: its own
 * scope if it is a KoinScopeComponent, and the root scope otherwise.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.ResourceOpener

/**
 * In-line injection
 */
class InjectResourceOpener(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ResourceOpener {

    override fun invoke(): ResourceOpener {
        return if (injector is KoinScopeComponent) {
            injector.scope.get<ResourceOpener>(
                qualifier = qualifier, parameters = parameters
            )
        } else {
            // If no matching definition exists, Koin's get throws instead of returning null.
            injector.getKoin().scopeRegistry.rootScope.get<ResourceOpener>(
                qualifier = qualifier, parameters = parameters
            )
        }
    }

}
