/*
 * Builds a new EcgAnalysisEventBus on each call through the Koin definition shape, ignoring scope
 * and parameters.
 */
package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus

class EcgAnalysisEventBusDefinition {
    operator fun invoke(scope: Scope, parameters: ParametersHolder): Any =
        EcgAnalysisEventBus()
}
