/*
 * Supplies a BeeperEngine from Koin as a () -> BeeperEngine function. The lookup is repeated each
 * time the function is invoked, not done once at construction.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

import vet.inpulse.app.beeper.BeeperEngine

internal class BeeperEngineProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> BeeperEngine {
    override operator fun invoke(): BeeperEngine {
        // Prefer the component's own scope, fall back to the root scope.
        return if (component is KoinScopeComponent) {
            // Whether repeated calls return one shared engine or new ones depends on how the
            // BeeperEngine definition is declared in Koin.
            component.scope.get<BeeperEngine>(qualifier, parameters)
        } else {
            component.getKoin().scopeRegistry.rootScope.get<BeeperEngine>(qualifier, parameters)
        }
    }
}
