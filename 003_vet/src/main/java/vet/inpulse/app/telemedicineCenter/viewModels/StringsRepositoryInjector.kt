/*
 * Provides a StringsRepository by Koin lookup on each invocation, taking scope, qualifier and
 * parameters from the constructor, so one instance of this class asks for the same definition
 * every time.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.models.repository.StringsRepository

class StringsRepositoryInjector(
    private val receiver: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StringsRepository> {
    override fun invoke(): StringsRepository {
        // The parameters factory, when present, is handed to Koin rather than called here, so Koin
        // decides when it runs.
        val definition: Function0<StringsRepository> = {
            val receiver: KoinComponent = receiver
            val qualifier: Qualifier? = qualifier
            val parameters: (Function0<ParametersHolder>)? = parameters
            if (receiver is KoinScopeComponent)
                receiver.scope.get<StringsRepository>(StringsRepository::class, qualifier, parameters)
            else receiver.getKoin().scopeRegistry.rootScope.get<StringsRepository>(StringsRepository::class, qualifier, parameters)
        }
        return definition.invoke()
    }
}
