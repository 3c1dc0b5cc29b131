/*
 * Maps any string id to the shared ScreenModelStore object; the id is ignored, so every id gets
 * the same store.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import cafe.adriel.voyager.core.model.ScreenModelStore

internal object ScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(id: String): ScreenModelStore = ScreenModelStore
}
