/*
 * Resolves a NotificationRepositoryProvider through Koin whenever it is invoked, forwarding the
 * held qualifier and parameters, and can be passed anywhere a `() ->
 * NotificationRepositoryProvider` function is accepted, delaying the lookup until the call.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.root.notifications.NotificationRepositoryProvider

/**
 * Each call repeats the lookup, so a Koin factory definition yields a new object every time, while
 * a single definition returns the same one.
 */
internal class RootViewModelInjectNotificationRepositoryProvider(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> NotificationRepositoryProvider {
    // Scoped components resolve from their own scope, others from the root scope.
    override fun invoke(): NotificationRepositoryProvider =
        if (koinComponent is KoinScopeComponent) koinComponent.scope.get(qualifier, parameters)
        else koinComponent.getKoin().get(qualifier, parameters)
}
