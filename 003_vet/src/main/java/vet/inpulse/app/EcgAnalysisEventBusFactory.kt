/*
 * Koin definition callback that builds a new EcgAnalysisEventBus on each call, ignoring the scope
 * and parameters passed in.
 */
package vet.inpulse.app

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus

class EcgAnalysisEventBusFactory : Function2<Scope, ParametersHolder, Any> {
    override operator fun invoke(scope: Scope, params: ParametersHolder): Any {
        return EcgAnalysisEventBus()
    }
}
