/*
 * Resolves a ClientDataRepository from Koin whenever it is invoked, preferring the receiver's own
 * scope and using the root scope only for receivers that are not KoinScopeComponents.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

class ClientDataRepositoryInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> vet.inpulse.core.client.persistence.ClientDataRepository {

    /**
     * The qualifier and lazily supplied parameters go unchanged to whichever scope is chosen, so
     * bindings must match them in that scope.
     */
    override operator fun invoke(): vet.inpulse.core.client.persistence.ClientDataRepository =
        (receiver as? org.koin.core.component.KoinScopeComponent)?.scope
            ?.get(qualifier = qualifier, parameters = parameters)
            ?: receiver.getKoin().scopeRegistry.rootScope.get(
                qualifier = qualifier, parameters = parameters
            )

}
