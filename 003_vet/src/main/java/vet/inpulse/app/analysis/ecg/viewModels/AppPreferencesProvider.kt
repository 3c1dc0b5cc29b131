/*
 * Resolves AppPreferences from Koin each time it is called, so it can be handed to code that
 * expects a no-argument factory.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

// ------------------------------------------------------------
// Custom Injector Provider for specific preferences
// -----------------------------------------------------------

class AppPreferencesProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<AppPreferences> {

    /**
     * A component that owns a scope resolves from that scope; any other component falls back to
     * the Koin root scope. The qualifier and parameter supplier are passed through unchanged, and
     * null for either means none is applied.
     */
    override fun invoke(): AppPreferences = when (val component = koinComponent) {
        is KoinScopeComponent -> component.scope.get<AppPreferences>(
            AppPreferences::class,
            qualifier,
            parameters
        )
        else -> component.getKoin().scopeRegistry.rootScope.get<AppPreferences>(
            AppPreferences::class,
            qualifier,
            parameters
        )
    }
}
