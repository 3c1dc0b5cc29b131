/*
 * Resolves a NibpCalculator from Koin on every invoke. It uses the component's own scope when it
 * has one, otherwise the root scope, and passes the stored qualifier and parameters each time.
 */
package vet.inpulse.app.shared.nibp.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.model.NibpCalculator

private class NibpCalculatorLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> NibpCalculator
{

    override fun invoke(): NibpCalculator {
        return when (component) {
            is KoinScopeComponent -> component.scope.get(qualifier, parameters)
            else -> component.getKoin().scopeRegistry.rootScope.get(qualifier, parameters)
        }
    }

}
