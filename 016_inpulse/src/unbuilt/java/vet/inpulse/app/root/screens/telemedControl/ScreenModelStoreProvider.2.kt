/*
 * Maps any string key to Voyager's singleton ScreenModelStore, ignoring the key.
 */
package vet.inpulse.app.root.screens.telemedControl

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ScreenModelStoreProvider : (String) -> ScreenModelStore { override fun invoke(it: String): ScreenModelStore = ScreenModelStore }
