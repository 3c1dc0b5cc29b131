/*
 * Returns the one shared ScreenModelStore for every id, ignoring the uuid argument.
 */
package vet.inpulse.app.root.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ContentScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(uuid: String): ScreenModelStore = ScreenModelStore
}
