/*
 * Binds a suspending Duration-returning action to one SignalStore, and each invoke reruns that
 * action on the store.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlin.time.Duration
import vet.inpulse.signalstore.SignalStore

internal class SignalStoreActionScope(
    private val action: suspend (SignalStore) -> Duration,
    private val store: SignalStore,
) {
    suspend operator fun invoke(): Duration = action(store)
}
