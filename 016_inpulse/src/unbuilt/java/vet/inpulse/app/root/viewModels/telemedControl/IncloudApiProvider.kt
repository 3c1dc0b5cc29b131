/*
 * Resolves an IncloudApi from Koin on each invocation, using the given qualifier and parameters.
 * It prefers the component's own scope when it has one and otherwise uses the root scope.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

private class IncloudApiProvider(
    private val inject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> IncloudApi {
    /**
     * The root-scope branch is taken only when inject is not a KoinScopeComponent.
     */
    override fun invoke(): IncloudApi =
        (inject as? KoinScopeComponent)
            ?.scope
            ?.get<IncloudApi>(qualifier, parameters)
            ?: inject.koin.scopeRegistry.rootScope.get<IncloudApi>(qualifier, parameters)
}
