/*
 * Performs a lazy Koin lookup of InpulseSettings and is usable as a () -> InpulseSettings. Nothing
 * is resolved until invoke runs, and each call repeats the lookup, so whether the same instance
 * comes back depends on how the definition is declared.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

/**
 * In-line injection
 */
class InjectInpulseSettings(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> InpulseSettings {

    override fun invoke(): InpulseSettings {
        return if (injector is KoinScopeComponent) {
            // The parameters value stays a factory here and is handed to Koin rather than
            // evaluated by this class.
            injector.scope.get<InpulseSettings>(
                qualifier = qualifier, parameters = parameters
            )
        } else {
            injector.getKoin().scopeRegistry.rootScope.get<InpulseSettings>(
                qualifier = qualifier, parameters = parameters
            )
        }
    }

}
