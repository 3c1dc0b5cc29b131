/*
 * Maps any string key to the same ScreenModelStore object; the key is never read.
 */
package vet.inpulse.app.registration.screens.establishments

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore {
        return ScreenModelStore
    }
}
