/*
 * Resolves a NibpCalculator from Koin on each invoke, letting callers hold a plain () ->
 * NibpCalculator supplier and put off the lookup until it is called.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.model.NibpCalculator

class NibpCalculatorLookup(val component: KoinComponent, val qualifier: Qualifier?, val parameters: (() -> ParametersHolder)?): () -> NibpCalculator {
    override fun invoke(): NibpCalculator {
        // Scoped components use their own scope and others use the root scope, passing qualifier
        // and parameters through unchanged.
        return if(component is KoinScopeComponent) {
            component.scope.get<NibpCalculator>(qualifier = qualifier, parameters = parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<NibpCalculator>(qualifier = qualifier, parameters = parameters)
        }
    }

}
