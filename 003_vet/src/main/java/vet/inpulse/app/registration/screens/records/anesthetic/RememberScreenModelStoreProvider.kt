package vet.inpulse.app.registration.screens.records.anesthetic

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Provides the shared [ScreenModelStore] for any key.
 */
object RememberScreenModelStoreProvider : (String) -> ScreenModelStore {

	/**
	 * The key is ignored, so every caller receives the same ScreenModelStore object.
	 */
	override fun invoke(it: String): ScreenModelStore = ScreenModelStore
}
