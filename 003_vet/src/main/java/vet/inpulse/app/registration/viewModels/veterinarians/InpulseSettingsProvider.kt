package vet.inpulse.app.registration.viewModels.veterinarians

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

class InpulseSettingsProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) :
    () -> InpulseSettings {
    override fun invoke(): InpulseSettings {
        // The local copy lets the smart cast to KoinScopeComponent apply.
        // Scoped components resolve from their own scope, so scoped definitions are found; others
        // fall back to the root scope.
        return if (component is KoinScopeComponent) {
            component.scope.get(InpulseSettings::class, qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get(
                InpulseSettings::class,
                qualifier,
                parameters
            )
        }
    }
}
