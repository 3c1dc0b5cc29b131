/*
 * Resolves an InpulseSettings instance from Koin each time it is invoked, forwarding the stored
 * qualifier and lazy parameters unchanged, so it can be passed wherever a () -> InpulseSettings is
 * expected.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.InpulseSettings

internal class InpulseSettingsProvider(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<InpulseSettings> {
    override operator fun invoke(): InpulseSettings =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get(InpulseSettings::class, qualifier, parameters)
        } else {
            receiver
                .getKoin()
                .scopeRegistry.rootScope.get(InpulseSettings::class, qualifier, parameters)
        }
}
