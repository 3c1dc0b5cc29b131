/*
 * Resolves an IncloudApi through Koin on each invoke, so callers hold a supplier rather than an
 * instance.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

internal class IncloudApiLookup(
    private val receiver: KoinComponent, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?
) : () -> IncloudApi {
    override fun invoke(): IncloudApi {
        // Scoped receivers use their own scope, and other components resolve from the root scope.
        return (if (receiver is KoinScopeComponent) receiver.scope.get(
            IncloudApi::class, qualifier, parameters
        ) else receiver.getKoin().scopeRegistry.rootScope.get(
            IncloudApi::class, qualifier, parameters
        ))
    }
}
