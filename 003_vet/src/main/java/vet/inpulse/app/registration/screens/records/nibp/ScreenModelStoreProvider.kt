/*
 * Returns Voyager's single ScreenModelStore object for any key; the key is never read.
 */
package vet.inpulse.app.registration.screens.records.nibp

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
