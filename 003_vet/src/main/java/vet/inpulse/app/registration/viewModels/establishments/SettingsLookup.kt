/*
 * Supplies InpulseSettings through a no-argument function object that does a fresh Koin lookup on
 * every invoke, passing the stored qualifier and parameters on unchanged.
 */
package vet.inpulse.app.registration.viewModels.establishments

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

// Resolves the settings from the component's own scope, or from Koin's root scope otherwise.
class SettingsLookup(
    private val receiver: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?
) : () -> InpulseSettings {
    /**
     * The type check runs on each call, so the scope is chosen again every time.
     */
    override fun invoke(): InpulseSettings = if (receiver is KoinScopeComponent) {
        receiver.scope.get(InpulseSettings::class, qualifier, parameters)
    } else {
        receiver.getKoin().scopeRegistry.rootScope.get(InpulseSettings::class, qualifier, parameters)
    }
}
