/*
 * Fetches a BeeperEngine from Koin on every invocation. It prefers the receiver's scope when the
 * receiver is a KoinScopeComponent and otherwise falls back to the root scope.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

class BeeperEngineInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> vet.inpulse.app.beeper.BeeperEngine {

    /**
     * Both lookups receive the same qualifier and parameters, so only the scope searched differs
     * between the two branches.
     */
    override operator fun invoke(): vet.inpulse.app.beeper.BeeperEngine =
        (receiver as? org.koin.core.component.KoinScopeComponent)?.scope
            ?.get(qualifier = qualifier, parameters = parameters)
            ?: receiver.getKoin().scopeRegistry.rootScope.get(
                qualifier = qualifier, parameters = parameters
            )

}
