/*
 * Provides IncloudApi lazily as a () -> IncloudApi. Each invoke repeats the Koin lookup, passing
 * the stored qualifier and parameter definition through unchanged to whichever scope is chosen.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.apis.incloud.IncloudApi

// Resolves IncloudApi from the component's own scope if it has one, else from the root scope.
class OrgEditUserInfoViewModelIncloudApiInject(
    val receiver: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: ParametersDefinition?,
) : () -> IncloudApi {
    override fun invoke(): IncloudApi {
        // Smart cast after the is-check gives access to the component's own scope.
        return if (receiver is KoinScopeComponent) {
            receiver.scope.get(
                IncloudApi::class,
                qualifier,
                parameters,
            )
        } else {
            // A component without a scope resolves through its Koin instance's root scope.
            receiver.getKoin().scopeRegistry.rootScope.get(
                IncloudApi::class,
                qualifier,
                parameters,
            )
        }
    }
}
