/*
 * Ignores the screen key and always returns the single global ScreenModelStore object.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ScreenModelStoreProvider : (String) -> ScreenModelStore {
    override fun invoke(screenKey: String): ScreenModelStore =
        ScreenModelStore
}
