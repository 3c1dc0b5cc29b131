/*
 * Returns the same ScreenModelStore object for every key, and never reads the key.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreFactory : (String) -> ScreenModelStore {

    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
