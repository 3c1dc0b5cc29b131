/*
 * Resolves an AppPreferences through Koin on every invocation, reusing the qualifier and
 * parameters it was built with, and can be handed to code that takes a plain `() ->
 * AppPreferences` provider.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.preferences.AppPreferences

/**
 * A null qualifier selects the unqualified definition; a failed lookup surfaces as Koin's
 * exception from get, not as null.
 */
internal class RootViewModelInjectAppPreferences2(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> AppPreferences {
    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): AppPreferences =
        if (koinComponent is KoinScopeComponent) koinComponent.scope.get(qualifier, parameters)
        else koinComponent.getKoin().get(qualifier, parameters)
}
