/*
 * Maps any string key to the one shared ScreenModelStore object.
 */
package vet.inpulse.app.settings.screens

import cafe.adriel.voyager.core.model.ScreenModelStore

object ContentScreenModelStoreProvider : (String) -> ScreenModelStore {
  /**
   * The key is never read.
   */
  override fun invoke(it: String): ScreenModelStore =
    ScreenModelStore
}
