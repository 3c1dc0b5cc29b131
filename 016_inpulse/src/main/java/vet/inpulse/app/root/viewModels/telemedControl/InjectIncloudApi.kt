/*
 * Provides an IncloudApi on demand by asking Koin each time it is invoked. The lookup goes to the
 * injector's scope when it implements KoinScopeComponent and to the root scope otherwise, using
 * the stored qualifier and parameter factory.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

/**
 * In-line injection
 */
class InjectIncloudApi(
    private val injector: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> IncloudApi {

    override fun invoke(): IncloudApi {
        return if (injector is KoinScopeComponent) {
            injector.scope.get<IncloudApi>(
                qualifier = qualifier, parameters = parameters
            )
        } else {
            // Non-scoped components fall back to the root scope, so definitions declared only
            // inside some other scope are not visible here.
            injector.getKoin().scopeRegistry.rootScope.get<IncloudApi>(
                qualifier = qualifier, parameters = parameters
            )
        }
    }

}
