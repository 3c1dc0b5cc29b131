/*
 * Supplies IncloudApi on demand as a zero-argument function. Each invoke runs a Koin lookup with
 * the stored qualifier and parameters, so the object fits wherever a () -> IncloudApi is expected.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

// Resolves IncloudApi from the component's own scope if it has one, else from the root scope.
class InviteVetToOrganizationViewModelIncloudApiInject(
    val receiver: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?,
) : () -> IncloudApi {
    override fun invoke(): IncloudApi {
        // The type check smart-casts receiver, so its scope property can be used here; other
        // components have no scope of their own.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(
                IncloudApi::class,
                qualifier,
                parameters,
            )
        } else {
            receiver.getKoin().scopeRegistry.rootScope.get(
                IncloudApi::class,
                qualifier,
                parameters,
            )
        }
    }
}
