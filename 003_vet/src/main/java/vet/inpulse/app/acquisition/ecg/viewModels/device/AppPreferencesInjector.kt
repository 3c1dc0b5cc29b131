/*
 * Fetches AppPreferences from Koin each time it is invoked. It uses the receiver's own scope when
 * the receiver is a KoinScopeComponent, and the root scope otherwise, with the same qualifier and
 * parameters.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

class AppPreferencesInjector(
    private val receiver: org.koin.core.component.KoinComponent,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> vet.inpulse.app.shared.preferences.AppPreferences {

    /**
     * The scoped get yields a non-null value, so the elvis reaches the root scope only when the
     * cast to KoinScopeComponent fails.
     */
    override operator fun invoke(): vet.inpulse.app.shared.preferences.AppPreferences =
        (receiver as? org.koin.core.component.KoinScopeComponent)?.scope
            ?.get(qualifier = qualifier, parameters = parameters)
            ?: receiver.getKoin().scopeRegistry.rootScope.get(
                qualifier = qualifier, parameters = parameters
            )

}
