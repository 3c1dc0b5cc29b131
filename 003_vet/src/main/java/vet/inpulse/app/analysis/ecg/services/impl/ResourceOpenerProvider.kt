/*
 * Resolves a ResourceOpener from Koin on every invocation, so it can be handed around as a () ->
 * ResourceOpener; the qualifier and parameters are forwarded as given.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.utils.ResourceOpener

internal class ResourceOpenerProvider(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<ResourceOpener> {
    override operator fun invoke(): ResourceOpener =
        if (receiver is KoinScopeComponent) {
            receiver.scope.get(ResourceOpener::class, qualifier, parameters)
        } else {
            receiver
                .getKoin()
                .scopeRegistry.rootScope.get(ResourceOpener::class, qualifier, parameters)
        }
}
