/*
 * Supplies a StaticDataDBConnector from Koin as a no-argument function, looking it up again on
 * every invocation rather than caching it.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StaticDataDBConnector

// ------------------------------------------------------------
// Custom Injector Provider for specific connector
// -----------------------------------------------------------

class StaticDataDBConnectorProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StaticDataDBConnector> {

    /**
     * The scope depends on the component type: a KoinScopeComponent reads from its own scope, so
     * scoped definitions are visible, while a plain KoinComponent reads only from the root scope.
     * The qualifier and parameters are forwarded as given; if no matching definition exists,
     * Koin's get throws rather than returning null.
     */
    override fun invoke(): StaticDataDBConnector = when (val component = koinComponent) {
        is KoinScopeComponent -> component.scope.get<StaticDataDBConnector>(
            StaticDataDBConnector::class,
            qualifier,
            parameters
        )
        else -> component.getKoin().scopeRegistry.rootScope.get<StaticDataDBConnector>(
            StaticDataDBConnector::class,
            qualifier,
            parameters
        )
    }
}
