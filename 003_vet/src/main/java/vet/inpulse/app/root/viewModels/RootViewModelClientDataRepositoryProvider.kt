/*
 * Resolves a ClientDataRepository from Koin anew on each invoke, so a holder can defer the lookup
 * until it is needed. A KoinScopeComponent resolves from its own scope. Any other component uses
 * its Koin root scope. Both paths pass the same qualifier and parameter lambda.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.core.client.persistence.ClientDataRepository

public class RootViewModelClientDataRepositoryProvider(
  private val koinComponent: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<ClientDataRepository> {
   override operator fun invoke(): ClientDataRepository = if (koinComponent is
      KoinScopeComponent) {
      koinComponent.scope.get<ClientDataRepository>(
         clazz = ClientDataRepository::class,
         qualifier = qualifier,
         parameters = parameters
      )
   } else {
      // Components without their own scope skip straight to the root scope of their Koin instance.
      koinComponent.getKoin().scopeRegistry.rootScope.get<ClientDataRepository>(
         clazz = ClientDataRepository::class,
         qualifier = qualifier,
         parameters = parameters
      )
   }
}
