/*
 * Supplies AppPreferences from Koin on each invoke. A component with its own scope resolves it
 * from that scope, and any other component resolves it from the root scope, with the qualifier and
 * parameters passed through unchanged in both cases.
 */
package vet.inpulse.app.devicePicker.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.shared.preferences.AppPreferences

private class AppPreferencesLookup(private val koinComponent: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : () -> Any? {
    override fun invoke(): Any? =
        if (koinComponent is KoinScopeComponent)
            koinComponent.scope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
        else
            koinComponent.getKoin().scopeRegistry.rootScope.get<AppPreferences>(qualifier = qualifier, parameters = parameters)
}
