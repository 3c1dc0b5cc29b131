/*
 * Maps any key string to Voyager's single ScreenModelStore object, ignoring the key.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(key: String) = ScreenModelStore

}
