/*
 * Resolves an InpulseSettings from Koin on every invocation, so a caller can hold this provider
 * function and get the instance only when it is needed.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

class InpulseSettingsInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<InpulseSettings> {
    /**
     * Uses the receiver's own scope when it is a KoinScopeComponent, and the root scope otherwise.
     */
    override fun invoke(): InpulseSettings =
        ((receiver as? KoinScopeComponent)?.scope ?: receiver.getKoin().scopeRegistry.rootScope).get<InpulseSettings>(
            qualifier = qualifier,
            parameters = parameters,
        )
}
