/*
 * Supplies a StaticDataDBConnector as a zero-argument function by asking Koin on each call,
 * forwarding the stored qualifier and parameter factory untouched. Resolution happens when it is
 * invoked, not when it is constructed, so the definition only needs to exist by the first call.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StaticDataDBConnector

internal class StaticDataDBConnectorProvider(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<StaticDataDBConnector> {
    override operator fun invoke(): StaticDataDBConnector =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get(StaticDataDBConnector::class, qualifier, parameters)
        } else {
            receiver
                .getKoin()
                .scopeRegistry.rootScope.get(StaticDataDBConnector::class, qualifier, parameters)
        }
}
