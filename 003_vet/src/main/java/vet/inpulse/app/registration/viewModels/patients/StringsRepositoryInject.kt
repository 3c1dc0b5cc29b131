/*
 * Resolves a StringsRepository from Koin every time it is invoked, with the given qualifier and
 * parameters. It looks in the component's own scope when it has one, and in the root scope
 * otherwise.
 */
package vet.inpulse.app.registration.viewModels.patients

import org.koin.core.component.KoinComponent

class StringsRepositoryInject(
    private val koinComponent: KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> vet.inpulse.core.models.repository.StringsRepository {
    override fun invoke(): vet.inpulse.core.models.repository.StringsRepository =
        if (koinComponent is org.koin.core.component.KoinScopeComponent) {
            // If no matching definition is registered, Koin throws here rather than returning
            // null.
            koinComponent.scope.get(vet.inpulse.core.models.repository.StringsRepository::class, qualifier, parameters)
        } else {
            koinComponent.getKoin().scopeRegistry.rootScope.get(
                vet.inpulse.core.models.repository.StringsRepository::class,
                qualifier,
                parameters
            )
        }
}
