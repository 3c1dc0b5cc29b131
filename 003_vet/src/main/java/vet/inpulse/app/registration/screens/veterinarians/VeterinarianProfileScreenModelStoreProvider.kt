/*
 * Maps every key to the single ScreenModelStore object; the key argument is never used.
 */
package vet.inpulse.app.registration.screens.veterinarians

import cafe.adriel.voyager.core.model.ScreenModelStore

object VeterinarianProfileScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
