/*
 * Resolves a SyncStarter from Koin on each invoke. The lookup runs from the component's own scope
 * when it is a KoinScopeComponent, else from the root scope.
 */
package vet.inpulse.app.root.viewModels

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import vet.inpulse.app.shared.sync.SyncStarter

public class RootViewModelSyncStarterProvider(
  private val koinComponent: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : Function0<SyncStarter> {
   /**
    * Nothing is cached, so every call repeats the resolution. Whether the same instance comes back
    * depends on how SyncStarter is defined in Koin.
    */
   override operator fun invoke(): SyncStarter = if (koinComponent is KoinScopeComponent) {
      koinComponent.scope.get<SyncStarter>(
         clazz = SyncStarter::class,
         qualifier = qualifier,
         parameters = parameters
      )
   } else {
      koinComponent.getKoin().scopeRegistry.rootScope.get<SyncStarter>(
         clazz = SyncStarter::class,
         qualifier = qualifier,
         parameters = parameters
      )
   }
}
