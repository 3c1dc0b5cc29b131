/*
 * Looks up a StringsRepository from Koin on each call. It uses the receiver's scope if the
 * receiver is a KoinScopeComponent, otherwise the root scope.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

class StringsRepositoryInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> vet.inpulse.core.models.repository.StringsRepository {

    /**
     * The root-scope branch runs only when the safe cast yields null, not when the scoped lookup
     * itself fails.
     */
    override operator fun invoke(): vet.inpulse.core.models.repository.StringsRepository =
        (receiver as? org.koin.core.component.KoinScopeComponent)?.scope
            ?.get(qualifier = qualifier, parameters = parameters)
            ?: receiver.getKoin().scopeRegistry.rootScope.get(
                qualifier = qualifier, parameters = parameters
            )

}
