/*
 * Supplies a ScreenModelStore for any String key by ignoring the key and always returning the
 * single ScreenModelStore object.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.core.model.ScreenModelStore

object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(it: String): ScreenModelStore = ScreenModelStore
}
