/*
 * Supplies an EcgAnalysisFileCache from Koin as a no-argument function, resolving it anew at each
 * call from either the receiver's own scope or the root scope.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache

class EcgAnalysisFileCacheInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<EcgAnalysisFileCache> {
    override fun invoke(): EcgAnalysisFileCache {
        // Qualifier and parameters are copied into locals and forwarded; a null qualifier lets
        // Koin match by type alone, and a null parameters factory passes no injection parameters.
        val definition: Function0<EcgAnalysisFileCache> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent) receiver.scope.get<EcgAnalysisFileCache>(
                EcgAnalysisFileCache::class,
                qualifier,
                parameters
            )
            else receiver.getKoin().scopeRegistry.rootScope.get<EcgAnalysisFileCache>(
                EcgAnalysisFileCache::class,
                qualifier,
                parameters
            )
        }
        return definition.invoke()
    }
}
